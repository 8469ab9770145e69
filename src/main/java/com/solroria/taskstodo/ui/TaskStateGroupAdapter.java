/*
 * Lists every TaskState in ordinal order, since the base adapter starts with the identity
 * permutation. Each row shows the state's label and its icon on the left.
 */
package com.solroria.taskstodo.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.TaskState;

/**
 * The task states in ordinal order, each row with its icon and label.
 */
public final class TaskStateGroupAdapter extends ChoiceArrayAdapter<TaskState> {

	public TaskStateGroupAdapter(Context context) {
		this(context, R.layout.task_state_choice_entry);
	}

	public TaskStateGroupAdapter(Context context, int layout) {
		super(context, layout, TaskState.values());
	}

	@Override
	protected View bindView(View view, ViewGroup parent, int position, TaskState item) {
		final TextView text = (TextView) view.findViewById(android.R.id.text1);
		// Layouts with no text1 view are returned as they are, without any binding.
		if (text != null) {
			text.setText(item.textResId);
			text.setCompoundDrawablesWithIntrinsicBounds(item.iconResId, 0, 0, 0);
		}
		return view;
	}

	@Override
	public long getItemId(int position) {
		// The id is the ordinal of the state shown at that position, not the position itself, so
		// an id stays with its state after rows are dragged into a new order.
		return getItem(position).ordinal();
	}
}
