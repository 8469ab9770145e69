/*
 * Shows a task state as the button text, with the state's icon on the left. Every setter, and init
 * with the default state from preferences, goes through setTaskstate(TaskState).
 */
package com.solroria.taskstodo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.solroria.taskstodo.database.TaskState;
import com.solroria.taskstodo.preferences.DefaultPreferences;
import com.solroria.util.ScreenUtils;

/**
 * Button to set the task state.
 */
public class TaskstateButton extends Button {

	private TaskState taskstate = null;

	public TaskstateButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TaskstateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TaskstateButton(Context context) {
		super(context);
		init();
	}

	private void init() {
		final int padding = (int) (4.0f * ScreenUtils.getDensity(getContext()));
		setCompoundDrawablePadding(padding);
		this.setTaskstate(TaskState.fromValue(DefaultPreferences.getDefaultTaskState(null)));
	}

	public TaskState getTaskstate() {
		return taskstate;
	}

	public void setTaskstate(int taskstate) {
		// Converts the integer value with TaskState.fromValue before applying it.
		setTaskstate(TaskState.fromValue(taskstate));
	}

	public void setTaskstate(final TaskState taskstate) {
		this.taskstate = taskstate;
		// Intrinsic bounds size the icon from the drawable itself, and the resource id 0 leaves
		// the other three sides empty.
		this.setCompoundDrawablesWithIntrinsicBounds(taskstate.iconResId, 0, 0, 0);
		this.setText(taskstate.textResId);
	}

}
