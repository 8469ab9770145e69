package com.solroria.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solroria.utils.R;

/**
 * A list of entries, one of them checked. A tap hands the position to an ALSDialogListener and
 * closes the dialog.
 */
public abstract class ALSDialogFragmentSingleChoiceList extends ALSDialogFragment
{
	/**
	 * Argument: the value of the entry to check.
	 */
	public static final String ARG_SELECTED_VALUE = "SelectedValue";

	/**
	 * One row per value, in the order of getValues().
	 */
	protected abstract ListAdapter createAdapter();

	protected abstract String[] getValues();

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.dialog_single_choice_list, container, false);
		final ListView list = (ListView) view.findViewById(android.R.id.list);
		list.setAdapter(createAdapter());
		final String selected = getArguments().getString(ARG_SELECTED_VALUE);
		final String[] values = getValues();
		for (int i = 0; i < values.length; i++)
		{
			if (values[i].equals(selected))
			{
				list.setItemChecked(i, true);
				list.setSelection(i);
			}
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id)
			{
				final DialogListener listener = getListener();
				if (listener instanceof ALSDialogListener)
				{
					((ALSDialogListener) listener).onDialogItemSelected(position, ALSDialogFragmentSingleChoiceList.this, getTargetRequestCode());
				}
				dismiss();
			}
		});
		return view;
	}
}
