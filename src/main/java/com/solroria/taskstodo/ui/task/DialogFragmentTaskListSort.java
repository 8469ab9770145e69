/*
 * Builds the sort dialog from three SortCriteria views in the task_list_sort layout. On first
 * creation each view is seeded from the argument "sortCriteria1" to "sortCriteria3". The getters
 * return each view's state string for the caller to store.
 */
package com.solroria.taskstodo.ui.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solroria.dialog.ALSDialogFragment;
import com.solroria.taskstodo.R;

/**
 * Dialog for the three sort criteria of a task list, given and read back in their stored string
 * form.
 */
public class DialogFragmentTaskListSort extends ALSDialogFragment
{
	/**
	 * Slot i matches argument key "sortCriteria" + (i + 1) and getter getSortCriteria(i + 1).
	 */
	private static final int[] CRITERIA_IDS = { R.id.sortCriteria1, R.id.sortCriteria2, R.id.sortCriteria3 };
	private final SortCriteria[] criteria = new SortCriteria[CRITERIA_IDS.length];

	public DialogFragmentTaskListSort()
	{
		putArgs( "TitleTextResource", R.string.TaskList_Sort );
		setOkCancelButtons();
	}

	@Override
	protected View createContentView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		final View view = inflater.inflate( R.layout.task_list_sort, container, false );
		for ( int i = 0; i < CRITERIA_IDS.length; i++ )
		{
			criteria[i] = (SortCriteria)view.findViewById( CRITERIA_IDS[i] );
			// Only on first creation; after recreation the arguments are not applied again, so
			// they cannot overwrite what the views hold.
			if ( savedInstanceState == null )
			{
				// For i = 0 this reads "sortCriteria1"; a missing key passes null to the view.
				criteria[i].setSortCriteriaStateString( getArguments().getString( "sortCriteria" + ( i + 1 ) ) );
			}
		}
		return view;
	}

	public final String getSortCriteria1() { return criteria[0].getSortCriteriaStateString(); }
	public final String getSortCriteria2() { return criteria[1].getSortCriteriaStateString(); }
	public final String getSortCriteria3() { return criteria[2].getSortCriteriaStateString(); }
}
