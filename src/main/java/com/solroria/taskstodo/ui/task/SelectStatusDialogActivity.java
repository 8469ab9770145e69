/*
 * Activity that exists only to host a single-choice dialog for a task's state. onCreate looks up
 * the task named by the ITEM_TO_EDIT_ID extra and shows the dialog with the task's current state
 * preselected, or finishes at once if no task is found. Picking an entry applies and saves the new
 * state, shows a confirmation toast and finishes. Dismissing the dialog also finishes.
 */
package com.solroria.taskstodo.ui.task;

import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solroria.dialog.ALSDialogFragment;
import com.solroria.dialog.ALSDialogFragmentSingleChoiceList;
import com.solroria.dialog.ALSDialogListener;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskNotifier;
import com.solroria.util.IoUtils;
import com.solroria.util.Logger;

import java.text.MessageFormat;

/**
 * Used to select a new state of a task.
 */
public class SelectStatusDialogActivity extends SherlockFragmentActivity implements ALSDialogListener
{
	private TaskDatabase dbHelper = null;
	/**
	 * Holds -1 when the intent carries no ITEM_TO_EDIT_ID extra.
	 */
	private Long itemToEditId = -1L;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		dbHelper = TaskDatabase.getInstance( this );
		itemToEditId = getIntent().getLongExtra( "ITEM_TO_EDIT_ID", -1L );

		final Task task = dbHelper.findTask( itemToEditId );
		if ( task != null )
		{
			final DialogFragmentChooseState dialog = new DialogFragmentChooseState();
			// request code 16: choose task state
			dialog.setTargetFragment( null, 16 );
			// The current state is preselected by its enum constant name.
			dialog.putArgs( "TitleText", task.getTitle(), ALSDialogFragmentSingleChoiceList.ARG_SELECTED_VALUE, task.getState().name() );
			dialog.show( getSupportFragmentManager() );
		}
		else
		{
			// nothing to choose a state for: this activity only hosts the dialog
			finish();
		}
	}

	@Override
	public final void onDialogPositive( ALSDialogFragment dlg, int requestCode )
	{
		// not used
	}

	@Override
	public final void onDialogNegative( ALSDialogFragment dlg, int requestCode )
	{
		// not used
	}
	
	@Override
	public final void onDialogNeutral( ALSDialogFragment dlg )
	{
		// not used
	}

	@Override
	public final void onDialogDismissed()
	{
		finish();
	}
	
	@Override
	public final void onDialogCancelled()
	{
		// not used
	}

	/**
	 * Applies the state chosen in the dialog to the task.
	 */
	@Override
	public final void onDialogItemSelected( int which, ALSDialogFragment dlg, int requestCode )
	{
		switch ( requestCode )
		{
			case 16:
			{
				// Uses the id saved in onCreate, not a value passed by the dialog.
				final Long itemId = itemToEditId;
				Logger.debug( "setTaskState " + itemId + " " + which );
				TaskDatabase dbHelper = TaskDatabase.getInstance( this );
				try
				{
					Task task = dbHelper.findTask( itemId );
					if ( task != null )
					{
						// The chosen list position is passed to TaskNotifier.changeState before
						// the task is saved.
						TaskNotifier.changeState( this, task, Integer.valueOf( which ) );
						dbHelper.updateTask( this, task );
						Toast.makeText( this, MessageFormat.format( getString( R.string.EditTask_TaskSaved ), task.getTitle() ), Toast.LENGTH_LONG ).show();
					}
				} 
				finally
				{
					// Closed in finally, so this runs even if the update throws.
					IoUtils.closeQuietly( dbHelper );
				}
				// Finishes only after a pick; the dismiss callback covers every other way out.
				finish();
				break;
			}
		}
	}
}
