/*
 * Shows all task list views in a cursor-backed list ordered by A_ORDER, reloaded through loader 0
 * each time the fragment resumes. In action mode the checked rows can be deleted, shown or hidden.
 * Each action looks up every checked id in TaskDatabase and skips ids with no row. Deletion skips
 * predefined lists with a toast, and onPrepareActionMenu enables each action only when at least
 * one checked list would be affected.
 */
package com.solroria.taskstodo.ui.tasklistview;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.content.CursorLoader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solroria.errorreport.CrashReporter;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskList;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.taskstodo.ui.common.TTDListFragment;

import java.text.MessageFormat;

public class TaskListViewListFragment extends TTDListFragment<TaskList> {

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.tasklistview_list_fragment, container, false );
		// The inflated layout is wrapped so that every visibility change reaching the wrapper
		// calls refreshState.
		FrameLayout wrapper = new FrameLayout( getActivity() ) {
			@Override
		    protected void onVisibilityChanged( View changedView, int visibility ) {
		        super.onVisibilityChanged( changedView, visibility );
		        refreshState();
		    }
		};
		wrapper.addView( view );
		return wrapper;
	}

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
    	try {
        	// Pending crash reports are sent first. Any Throwable during setup is saved as a crash
        	// report instead of propagating.
        	CrashReporter.sendReport( getActivity() );
	    	super.onActivityCreated( savedInstanceState );
        	restoreState( savedInstanceState );
	    } catch ( Throwable e ) {
			CrashReporter.saveReport( getActivity(), e );
	    }
    }

	@Override
    protected final android.support.v4.widget.CursorAdapter createAdapter() {
		return new TaskListViewAdapter( getActivity() );
	}

	@Override
	protected final int deleteCheckedItems( long[] checkedIds ) {
		// Counts rows removed by summing what deleteTaskList returns for each list. Predefined
		// lists add nothing and get a toast naming them.
		int n = 0;
		final TaskDatabase database = TaskDatabase.getInstance( getActivity() );
		for ( long tid: checkedIds ) {
			TaskList taskList = database.findTaskList( tid );
			if ( taskList!=null ) {
				if ( !taskList.isPredefined() ) {
					n += database.deleteTaskList( taskList );
				} else
					Toast.makeText( getActivity(),
							MessageFormat.format( getActivity().getString( R.string.DeleteSelectedItems_PredefinedTaskListView ),
									taskList.getName() ), Toast.LENGTH_SHORT ).show();
			}
		}
		return n;
	}

	@Override
	public final void onCreateActionMenu( ActionMode mode, Menu menu ) {

		// Call super
		super.onCreateActionMenu( mode, menu );

		// Add show/hide
		menu.add( Menu.NONE, 801, 801, R.string.Show ).setIcon( R.drawable.ic_action_eye_open )
				.setShowAsActionFlags( MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
		menu.add( Menu.NONE, 802, 802, R.string.Hide ).setIcon( R.drawable.ic_action_eye_closed )
				.setShowAsActionFlags( MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );

	}

	@Override
	public final boolean onContextItemSelected( final ActionMode mode, final MenuItem item ) {
		boolean consumed = true;
		switch ( item.getItemId() ) {

			case 801: {
				{
					// Each checked list is marked visible and written back one at a time, and ids
					// without a row are skipped. The action mode then ends.
					long[] checkedIds = getListView().getCheckedItemIds();
					final TaskDatabase database = TaskDatabase.getInstance( getActivity() );
					for ( long tid: checkedIds ) {
						TaskList taskList = database.findTaskList( tid );
						if ( taskList!=null ) {
							taskList.setVisible( true );
							database.updateTaskList( getActivity(), taskList );
						}
					}
					finishActionMode();
				}
				break;
			}

			case 802: {
				{
					// Same as Show, but each checked list is marked hidden.
					long[] checkedIds = getListView().getCheckedItemIds();
					final TaskDatabase database = TaskDatabase.getInstance( getActivity() );
					for ( long tid: checkedIds ) {
						TaskList taskList = database.findTaskList( tid );
						if ( taskList!=null ) {
							taskList.setVisible( false );
							database.updateTaskList( getActivity(), taskList );
						}
					}
					finishActionMode();
				}
				break;
			}

			default:
				consumed = super.onContextItemSelected( mode, item );
		}
		return consumed;
	}

	@Override
	public final void onPrepareActionMenu( final ActionMode mode, final Menu menu ) {
		super.onPrepareActionMenu( mode, menu );
		{
			// Delete is enabled only if at least one checked list has no parent. With nothing
			// checked it stays disabled.
			MenuItem mi = menu.findItem( R.id.menuid_delete );
			boolean isOk = true;
			long[] checkedIds = getListView().getCheckedItemIds();
			final TaskDatabase database = TaskDatabase.getInstance( getActivity() );
			for ( long tid: checkedIds ) {
				TaskList taskList = database.findTaskList( tid );
				if ( taskList!=null ) {
					if ( !taskList.isPredefined() ) {
						isOk = false;
						break;
					}
				}
			}
			// Delete is enabled when at least one checked list is not predefined, matching what
			// deleteCheckedItems can remove. With nothing checked it stays disabled.
			mi.setEnabled( !isOk );
		}
		{
			MenuItem mi = menu.findItem( 801 );
			boolean isOk = true;
			long[] checkedIds = getListView().getCheckedItemIds();
			final TaskDatabase database = TaskDatabase.getInstance( getActivity() );
			for ( long tid: checkedIds ) {
				TaskList taskList = database.findTaskList( tid );
				if ( taskList!=null ) {
					if ( !taskList.isVisible() ) {
						isOk = false;
						break;
					}
				}
			}
			// Show is enabled only when some checked list is hidden.
			mi.setEnabled( !isOk );
		}
		{
			MenuItem mi = menu.findItem( 802 );
			boolean isOk = true;
			long[] checkedIds = getListView().getCheckedItemIds();
			final TaskDatabase database = TaskDatabase.getInstance( getActivity() );
			for ( long tid: checkedIds ) {
				TaskList taskList = database.findTaskList( tid );
				if ( taskList!=null ) {
					if ( taskList.isVisible() ) {
						isOk = false;
						break;
					}
				}
			}
			// Hide is enabled only when some checked list is visible.
			mi.setEnabled( !isOk );
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// restartLoader, not initLoader, so the cursor is queried again on every resume.
		getLoaderManager().restartLoader( 0, null, this );
	}

	@Override
	public Loader<Cursor> onCreateLoader( int id, Bundle args ) {
		// Loads every row of TASKLISTVIEWS_URI with no selection, sorted by A_ORDER.
		return new CursorLoader( getActivity(), TasksContentProvider.TASKLISTVIEWS_URI, null, null, null, "A_ORDER" );
	}

}
