/*
 * Builds the task list filter dialog from the task_list_filter layout and fills its ten check
 * boxes, future count field and unit spinner from the arguments. Three parallel tables share one
 * index: argument keys, view ids and the checkBoxes array, and the getters read fixed slots of
 * that array. Box 0 is a master switch, and its listener calls updateEnabled to grey out every
 * other control while it is checked. The caller reads the result through the getters after the
 * dialog closes, so the content view must exist by then.
 */
package com.solroria.taskstodo.ui.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.solroria.dialog.ALSDialogFragment;
import com.solroria.taskstodo.R;

/**
 * Dialog for the due date and state filters of a task list; the result is read through the public
 * getters. While "show all tasks" is checked, the other filters are disabled.
 */
public class DialogFragmentTaskListFilter extends ALSDialogFragment
{
	/**
	 * Index-aligned with CHECKBOX_IDS and with checkBoxes, and the getters below hard-code the
	 * same order, so an entry added or moved here must move in all three places.
	 */
	private static final String[] CHECKBOX_ARGS = { "showAllTasks", "dueDate_None", "dueDate_Overdue", "dueDate_Due",
			"dueDate_Future_Show", "dueDate_Future_All", "taskState_NotStarted", "taskState_Started", "taskState_Waiting",
			"taskState_Done" };
	private static final int[] CHECKBOX_IDS = { R.id.showAllTasks, R.id.dueNone, R.id.dueOverdue, R.id.dueDue,
			R.id.dueFutureShow, R.id.dueFutureAll, R.id.stateNotStarted, R.id.stateStarted, R.id.stateWaiting,
			R.id.stateDone };

	/**
	 * Sized from the id table and filled in createContentView; calling a getter before then meets
	 * null entries.
	 */
	private final CheckBox[] checkBoxes = new CheckBox[CHECKBOX_IDS.length];
	private EditText futureCount;
	private Spinner futureUnit;

	public DialogFragmentTaskListFilter()
	{
		// Passed as an argument so the base dialog can set the title and the OK/Cancel pair.
		putArgs( "TitleTextResource", R.string.TaskList_Filter );
		setOkCancelButtons();
	}

	@Override
	protected View createContentView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		final View view = inflater.inflate( R.layout.task_list_filter, container, false );
		for ( int i = 0; i < CHECKBOX_IDS.length; i++ )
		{
			checkBoxes[i] = (CheckBox)view.findViewById( CHECKBOX_IDS[i] );
		}
		futureCount = (EditText)view.findViewById( R.id.dueFutureCount );
		futureUnit = (Spinner)view.findViewById( R.id.dueFutureUnit );
		// A checked-change listener fires only when the state actually changes, so the explicit
		// updateEnabled call further down is still needed for the starting state.
		checkBoxes[0].setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				updateEnabled();
			}
		} );
		// After recreation the views restore their own checked state, text and selection, so the
		// arguments are applied only the first time, where they would otherwise overwrite the
		// user's edits.
		if ( savedInstanceState == null )
		{
			for ( int i = 0; i < CHECKBOX_IDS.length; i++ )
			{
				// A missing key defaults to true, so with empty arguments every box starts
				// checked, including show all tasks, which leaves the rest disabled.
				checkBoxes[i].setChecked( getArguments().getBoolean( CHECKBOX_ARGS[i], true ) );
			}
			// A missing count shows 1 and a missing unit selects position 0, which is days.
			futureCount.setText( String.valueOf( getArguments().getLong( "dueDate_Future_Count", 1 ) ) );
			futureUnit.setSelection( getArguments().getInt( "dueDate_Future_Unit", 0 ) );
		}
		updateEnabled();
		return view;
	}

	private void updateEnabled()
	{
		// The loop starts at 1 so the master box itself stays usable and can switch the others
		// back on.
		final boolean enabled = !checkBoxes[0].isChecked();
		for ( int i = 1; i < checkBoxes.length; i++ )
		{
			checkBoxes[i].setEnabled( enabled );
		}
		futureCount.setEnabled( enabled );
		futureUnit.setEnabled( enabled );
	}

	public final boolean isShowAllTasks() { return checkBoxes[0].isChecked(); }
	public final boolean isDueNone() { return checkBoxes[1].isChecked(); }
	public final boolean isDueOverdue() { return checkBoxes[2].isChecked(); }
	public final boolean isDueDue() { return checkBoxes[3].isChecked(); }
	public final boolean isDueFutureShow() { return checkBoxes[4].isChecked(); }
	public final boolean isDueFutureAll() { return checkBoxes[5].isChecked(); }
	public final boolean isNotStarted() { return checkBoxes[6].isChecked(); }
	public final boolean isStarted() { return checkBoxes[7].isChecked(); }
	public final boolean isWaiting() { return checkBoxes[8].isChecked(); }
	public final boolean isDone() { return checkBoxes[9].isChecked(); }

	/** The number of future units shown; an empty or bad entry counts as 1. */
	public final long getFutureDueCount()
	{
		try
		{
			// The text is trimmed first, so " 3 " gives 3, while an empty field or "abc" throws
			// and falls back to 1.
			return Long.parseLong( futureCount.getText().toString().trim() );
		} catch ( NumberFormatException e )
		{
			return 1;
		}
	}

	/** 0 days, 1 weeks, 2 months, 3 years. */
	public final int getFutureDueUnit()
	{
		return futureUnit.getSelectedItemPosition();
	}
}
