/*
 * Edits one task list view. bindItem copies the stored TaskList's sort, category and filter
 * settings into this fragment's fields, and its name and visibility into the form. The sort,
 * category and filter dialogs each replace one group of those fields through onDialogPositive,
 * matched by request codes 701, 702 and 703. buildEditedTaskList then lays the fields and the form
 * over a copy of item. save trims the name, turns it into a default or unique name, and writes the
 * list through the database only when the name or content differs from item; uniqueness is checked
 * case-insensitively under both localized and unicode collation, ignoring the edited list's own
 * row.
 */
package com.solroria.taskstodo.ui.tasklistview;

import android.content.ContentUris;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solroria.dialog.ALSDialogFragment;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskList;
import com.solroria.taskstodo.database.TaskListCursor;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.taskstodo.ui.common.EditorHost;
import com.solroria.taskstodo.ui.common.TTDEditorFragment;
import com.solroria.taskstodo.ui.task.DialogFragmentTaskListFilter;
import com.solroria.taskstodo.ui.task.DialogFragmentTaskListSelectCategories;
import com.solroria.taskstodo.ui.task.DialogFragmentTaskListSort;
import com.solroria.taskstodo.ui.task.SortSpec;
import com.solroria.util.IdUtils;
import com.solroria.util.IoUtils;
import com.solroria.util.Logger;
import com.solroria.util.StringUtils;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

/**
 * item and database are not declared here and come from TTDEditorFragment. This subclass supplies
 * the task-list-specific loading, binding, building, saving and dialogs.
 */
public class TaskListViewEditorFragment extends TTDEditorFragment<TaskList> {

	protected EditText nameField;
	private TextView nameLabel;
	private ImageButton nameVoiceButton;
	private CheckBox visibleCheckBox;
	private TextView visibleLabel;
	private LinearLayout buttonsLayout;
	private View sortButton;
	private View categoryButton;
	private View filterButton;
	private TextView changedField;
	private TextView changedLabel;
	private TextView createdField;
	private TextView createdLabel;

    /**
     * Working copy of the list's settings. bindItem fills it, onDialogPositive replaces it one
     * group at a time, and the show*Dialog methods and buildEditedTaskList read it; the initial
     * values only matter until bindItem runs.
     */
    protected String sortCriteria1 = null;
    protected String sortCriteria2 = null;
    protected String sortCriteria3 = null;
    protected boolean showAllCategories = true;
    protected boolean showTasksWithoutCategory = true;
    protected String displayedCategories = null;
    protected boolean showAllTasks = true;
    protected boolean dueDateNone = true;
    protected boolean dueDateOverdue = true;
    protected boolean dueDateDue = true;
    protected boolean dueDateFutureShow = true;
    protected boolean dueDateFutureAll = true;
    protected long dueDateFutureCount = 1;
    protected int dueDateFutureUnit = 0;
    protected boolean taskStateNotStarted = true;
    protected boolean taskStateStarted = true;
    protected boolean taskStateWaiting = true;
    protected boolean taskStateDone = true;
    
	@Override
	protected final View getInputView() {
		return nameField;
	}

	@Override
	protected final TaskList loadItem( Context context, Long id ) {
		// Queries the content provider for the row with this id. An empty result gives null;
		// otherwise the first row is returned.
		TaskListCursor taskListCursor = new TaskListCursor( null, context.getContentResolver().query(
				ContentUris.withAppendedId( TasksContentProvider.TASKLISTVIEWS_URI, id ), null, null, null, null ) );
		final List<TaskList> taskLists = taskListCursor.readAll();
		return ( !taskLists.isEmpty() ? taskLists.get( 0 ) : null );
	}

	@Override
	protected final void bindItem( TaskList taskList ) {
        
        // A criterion that is not stored falls back to the matching entry of SortSpec.DEFAULTS, so
        // after binding all three criteria are non-null when handed to the sort dialog.
        sortCriteria1 = taskList.getSortCriteria1();
        if (sortCriteria1==null)
        	sortCriteria1 = SortSpec.DEFAULTS[0].toPrefString();
        sortCriteria2 = taskList.getSortCriteria2();
        if (sortCriteria2==null)
        	sortCriteria2 = SortSpec.DEFAULTS[1].toPrefString();
        sortCriteria3 = taskList.getSortCriteria3();
        if (sortCriteria3==null)
        	sortCriteria3 = SortSpec.DEFAULTS[2].toPrefString();
        showAllCategories = taskList.isCategoryShowAll();
        displayedCategories = taskList.getDisplayedCategoryIds();
        showTasksWithoutCategory = taskList.isShowWithoutCategory();
        showAllTasks = taskList.isShowAllTasks();
        dueDateNone = taskList.isDueNone();
        dueDateOverdue = taskList.isDueOverdue();
        dueDateDue = taskList.isDueDue();
        dueDateFutureShow = taskList.isDueFutureShow();
        dueDateFutureAll = taskList.isDueFutureAll();
        dueDateFutureCount =taskList.getFutureDueCount();
        dueDateFutureUnit = taskList.getFutureDueUnit();
        taskStateNotStarted = taskList.isNotStarted();
        taskStateStarted = taskList.isStarted();
        taskStateWaiting = taskList.isWaiting();
        taskStateDone = taskList.isDoneFilter();
        
		nameField.setText( taskList.getName() );
		nameField.setHint( getDefaultName() ); // the hint will be shown when field is cleared
		visibleCheckBox.setChecked( taskList.isVisible() );

		// Predefined lists keep only the sort button; their category and filter buttons are
		// hidden, so those settings can't be edited for them here.
		categoryButton.setVisibility( taskList.isPredefined() ? View.GONE : View.VISIBLE );
		filterButton.setVisibility( taskList.isPredefined() ? View.GONE : View.VISIBLE );
		
		changedField.setText(taskList.getChangedText(getActivity()));
		createdField.setText(taskList.getCreatedText(getActivity()));
	}

	@Override
	protected final TaskList getEditedItem() {
		return buildEditedTaskList();
	}

	@Override
	protected final TaskList newItem() {
		return new TaskList();
	}

	@Override
	public final boolean isDeletable() {
		// A predefined list is never deletable, and neither is anything while item is null.
		return ( super.isDeletable() && item!=null && !item.isPredefined() );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.tasklistview_editor_fragment, container, false );

		nameLabel = (TextView)view.findViewById( R.id.EditTaskListViews_Name );
		visibleLabel = (TextView)view.findViewById( R.id.EditTaskListViews_IsVisible );
		buttonsLayout = (LinearLayout)view.findViewById( R.id.TaskListButtons );
		sortButton = view.findViewById( R.id.SortButton );
		categoryButton = view.findViewById( R.id.CategoryButton );
		filterButton = view.findViewById( R.id.FilterButton );
		changedLabel = (TextView)view.findViewById( R.id.Edit_Changed );
		createdLabel = (TextView)view.findViewById( R.id.Edit_Created );
		nameField = (EditText)view.findViewById( R.id.EditTaskListViews_NameField );
		nameVoiceButton = (ImageButton)view.findViewById( R.id.EditTaskListViews_NameVoice );
		visibleCheckBox = (CheckBox)view.findViewById( R.id.EditTaskListViews_IsVisibleField );

		// The buttons may be absent from the layout, so each listener is attached only when
		// findViewById found its view.
		if ( sortButton!=null ) sortButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				showSortDialog();
			}
		});

		if ( categoryButton!=null ) categoryButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				showCategoriesDialog();
			}
		});
	    
		if ( filterButton!=null ) filterButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				showFilterDialog();
			}
		});
	    
	    changedField = (TextView)view.findViewById( R.id.Edit_ChangedField );
		createdField = (TextView)view.findViewById( R.id.Edit_CreatedField );

		registerVoiceInput( nameVoiceButton, nameField, R.string.EditTaskListViews_SpeechInputName );

		return view;
	}    

    protected final void showFilterDialog() {
        DialogFragmentTaskListFilter filterFragment = new DialogFragmentTaskListFilter();
        // The current field values seed the dialog as arguments. The chosen values come back to
        // onDialogPositive as request code 703 through the target fragment.
        filterFragment.putArgs(
        		"showAllTasks", showAllTasks,
				"dueDate_None", dueDateNone,
				"dueDate_Overdue", dueDateOverdue,
				"dueDate_Due", dueDateDue,
				"dueDate_Future_Show", dueDateFutureShow,
				"dueDate_Future_All", dueDateFutureAll,
				"dueDate_Future_Count", dueDateFutureCount,
				"dueDate_Future_Unit", dueDateFutureUnit,
				"taskState_NotStarted", taskStateNotStarted,
				"taskState_Started", taskStateStarted,
				"taskState_Waiting", taskStateWaiting,
				"taskState_Done", taskStateDone
				);
		filterFragment.setTargetFragment( this, 703 );
        filterFragment.show( getFragmentManager(), "filter" );        
    }
    
    protected final void showCategoriesDialog() {
		DialogFragmentTaskListSelectCategories categoriesFragment = new DialogFragmentTaskListSelectCategories();
		// displayedCategories may be null here, for example for a list with no stored category
		// ids; the answer returns as code 702.
		categoriesFragment.putArgs(
				"showAllCategories", showAllCategories,
				"showTasksWithoutCategory", showTasksWithoutCategory,
				"displayedCategories", displayedCategories
				);
        categoriesFragment.setTargetFragment( this, 702 );
        categoriesFragment.show( getFragmentManager(), "selectCategories" );        
    }
	
    protected final void showSortDialog() {
        DialogFragmentTaskListSort sortFragment = new DialogFragmentTaskListSort();
        // The three criteria seed the sort dialog, and its answer returns as code 701.
        sortFragment.putArgs(
        		"sortCriteria1", sortCriteria1,
        		"sortCriteria2", sortCriteria2,
        		"sortCriteria3", sortCriteria3
        		);
        sortFragment.setTargetFragment( this, 701 );
        sortFragment.show( getFragmentManager(), "sortBy" );
    }

	@Override
	public final void onDialogPositive( final ALSDialogFragment dialog, final int ident ) {
		// Each instanceof check guards its cast. A dialog of another type leaves the fields
		// untouched but is still dismissed.
		switch ( ident ) {
			// DIALOG_DELETE_CONFIRM is the delete confirmation opened by showDialog; the current edits go to
			// deleteTaskList, not the stored item.
			case DIALOG_DELETE_CONFIRM:
				DialogFragmentDeleteTaskListView.deleteTaskList( getActivity(), database, (EditorHost)getActivity(), buildEditedTaskList() );
				dialog.dismiss();
				break;
		    case 701:
		    	if ( dialog instanceof DialogFragmentTaskListSort ) {
		    		DialogFragmentTaskListSort sort = (DialogFragmentTaskListSort)dialog;
		    		// A positive sort answer replaces all three criteria together, including any
		    		// that the dialog returns as null.
		    		sortCriteria1 = sort.getSortCriteria1();
		    		sortCriteria2 = sort.getSortCriteria2();
		    		sortCriteria3 = sort.getSortCriteria3();
		    	}
		    	dialog.dismiss();
		    	break;
		    case 702:
		    	if ( dialog instanceof DialogFragmentTaskListSelectCategories ) {
		    		DialogFragmentTaskListSelectCategories categories = (DialogFragmentTaskListSelectCategories)dialog;
		    		showAllCategories = categories.isShowAllCategories();
		    		showTasksWithoutCategory = categories.isShowTasksWithoutCategory();
		    		displayedCategories = categories.getDisplayedCategories();
		    	}
		    	dialog.dismiss();
		    	break;
		    case 703:
		    	if ( dialog instanceof DialogFragmentTaskListFilter ) {
		    		DialogFragmentTaskListFilter filter = (DialogFragmentTaskListFilter)dialog;
		    		showAllTasks = filter.isShowAllTasks();
		    		dueDateNone = filter.isDueNone();
		    		dueDateOverdue = filter.isDueOverdue();
		    		dueDateDue = filter.isDueDue();
		    		dueDateFutureShow = filter.isDueFutureShow();
		    		dueDateFutureAll = filter.isDueFutureAll();
		    		dueDateFutureCount = filter.getFutureDueCount();
		    		dueDateFutureUnit = filter.getFutureDueUnit();
		    		taskStateNotStarted = filter.isNotStarted();
		    		taskStateStarted = filter.isStarted();
		    		taskStateWaiting = filter.isWaiting();
		    		taskStateDone = filter.isDone();
		    	}
		    	dialog.dismiss();
		    	break;
			default:
				super.onDialogPositive( dialog, ident );
		}
	}

	@Override
	protected final void setTextSizes( float smaller, float medium, float larger ) {
		// Labels get the medium size, the name field and checkbox the larger one, and the
		// changed/created lines the smaller one.
		nameLabel.setTextSize( medium );
		nameField.setTextSize( larger );
		visibleLabel.setTextSize( medium );
		visibleCheckBox.setTextSize( larger );
		changedLabel.setTextSize( smaller );
		changedField.setTextSize( smaller );
		createdLabel.setTextSize( smaller );
		createdField.setTextSize( smaller );
	}

	@Override
	public final void showDialog( int ident, Bundle args ) {
		// Only the delete confirmation is handled; any other ident is silently ignored.
		switch( ident ) {
			case DIALOG_DELETE_CONFIRM:
				DialogFragmentDeleteTaskListView df = new DialogFragmentDeleteTaskListView();
				// Target code DIALOG_DELETE_CONFIRM sends the positive answer back to onDialogPositive.
				df.setTargetFragment( this, DIALOG_DELETE_CONFIRM );
				df.setArgs( args );
				// The dialog shows the trimmed name currently typed in the form, not the stored
				// name.
				df.putArg( "TaskListViewName", buildEditedTaskList().getName() );
				df.showForTarget();
				break;
		}
	}

	@Override
    protected final boolean save() {
	
		// Trim input string
		String name = ( nameField.getText()!=null ? StringUtils.trim( nameField.getText().toString() ) : null );
		// Example: an empty field becomes the default name, itself made unique. A typed "Work"
		// that another list already uses becomes "Work 1".
		if ( StringUtils.isEmpty( name ) ) {
			// Field is empty, generate name
			nameField.setText( getDefaultName() );
		} else {
			// Make name unique
			nameField.setText( makeUniqueName( name ) );
		}
	
		TaskList taskList = buildEditedTaskList();
		// A list not stored under this name loses its name resource (clearNameResource), and
		// TaskList.touch is called before the update.
		boolean nameChanged = !database.isUnchanged( taskList );
		if ( nameChanged ) {
			taskList.clearNameResource();
			TaskList.touch();
		}
		boolean updateOk = false;
		// Compare contents while ignoring the modification date
		final Date modifiedDate = taskList.getChanged();
		// changed is set to item's date only so that contentEquals ignores it. It is restored to
		// the new date just before an update.
		taskList.setChanged( item.getChanged() );
		if ( nameChanged || !item.contentEquals( taskList ) ) {
			taskList.setChanged( modifiedDate );
			// On success the edited list becomes item, so later comparisons and the cancel toast
			// use the saved state.
			updateOk = database.updateTaskList( getActivity(), taskList );
			if ( updateOk ) item = taskList;
		}
		// The message depends only on updateOk, so a failed update shows the same "not changed"
		// text as an unchanged list.
		Toast.makeText( getActivity(), MessageFormat.format(
				getActivity().getString( updateOk ? R.string.EditTaskListViews_TaskListViewSaved : R.string.EditTaskListViews_TaskListViewNotChanged ),
				taskList.getName() ), Toast.LENGTH_SHORT ).show();
	
		// An unchanged list counts as saved; a failed update leaves item unlike the form.
		return updateOk || item.contentEquals( taskList );
	}

	/**
	 * Picks the base name from item's own name resource if set. Otherwise a predefined list uses
	 * the entry of TaskDatabase.predefinedListNameIds indexed by its id, and any other list the
	 * generic user-defined name. The result is passed through makeUniqueName.
	 */
	private String getDefaultName() {
		return makeUniqueName( getActivity().getString( 
				( item.getNameResId()!=null
					? item.getNameResId()
					: ( item.isPredefined()
							? TaskDatabase.predefinedListNameIds[ (int)(long)item.getId() ]
							: R.string.DefaultUserDefinedTaskListViewName ) ) ) );
	}

	/**
	 * Loops until no other list has the candidate name; rows whose id equals item's id don't
	 * count, so a list may keep its own name. Suffixes always go on the original name, so "Work"
	 * tries "Work", "Work 1", "Work 2" and so on, never "Work 1 2".
	 */
	private String makeUniqueName( String name ) {
		String uniqueName = name;
		int n = 0;
	
		while( true ) {
	
			// Check name using localized compare
			boolean exists = false;
			// A null cursor from a failed query counts as no conflict.
			TaskListCursor taskLists = findByNameLocalized( uniqueName );
			if ( taskLists!=null ) {
				for ( TaskList taskList : taskLists ) {
					if ( !IdUtils.areEqual( taskList.getId(), item.getId() ) ) {
						exists = true;
						break;
					}
				}
			}
			// Each cursor is closed before the next query or the return.
			IoUtils.closeQuietly( taskLists );
	
			// Check name using unicode compare
			if ( !exists ) {
				taskLists = findByNameUnicode( uniqueName );
				if ( taskLists!=null ) {
					for ( TaskList taskList : taskLists ) {
						if ( !IdUtils.areEqual( taskList.getId(), item.getId() ) ) {
							exists = true;
							break;
						}
					}
				}
				IoUtils.closeQuietly( taskLists );
			}

			if ( !exists ) {
				// Name is available
				return uniqueName;
			}

			// Name already exists, append a number
			n += 1;
			uniqueName = name + " " + n; 
		}
	
	}

	/**
	 * Searches taskList based on name using localized compare.
	 * @param name name to search for
	 * @return Cursor with the matching records, or null on error
	 */
	private TaskListCursor findByNameLocalized( String name ) {
		TaskListCursor taskLists = null;
		try {
			final StringBuilder sb = new StringBuilder()
					.append( "SELECT * FROM T_TASKLISTVIEW WHERE " ).append( name==null ? " A_NAME is null " : " UPPER(A_NAME) = UPPER(?) collate localized" );
			taskLists = new TaskListCursor( database, database.rawQuery( sb.toString(), name==null ? null : new String[]{ name + "" } ) );
		} catch( Exception e ) {
			Logger.error( e );
		}
		return taskLists;
	}

	/**
	 * Searches taskList based on name using unicode-only compare.
	 * @param name name to search for
	 * @return Cursor with the matching records, or null on error
	 */
	private TaskListCursor findByNameUnicode( String name ) {
		TaskListCursor taskLists = null;
		try {
			final StringBuilder sb = new StringBuilder()
					.append( "SELECT * FROM T_TASKLISTVIEW WHERE " ).append( name==null ? " A_NAME is null " : " UPPER(A_NAME) = UPPER(?) collate unicode" );
			taskLists = new TaskListCursor( database, database.rawQuery( sb.toString(), name==null ? null : new String[]{ name + "" } ) );
		} catch( Exception e ) {
			Logger.error( e );
		}
		return taskLists;
	}

	@Override
	public final void cancel() {
		super.cancel();
		// The toast names item, not the text typed in the form.
		Toast.makeText( getActivity(), MessageFormat.format(
				getActivity().getString( R.string.EditTaskListViews_TaskListViewCanceled ),
				item.getName() ), Toast.LENGTH_SHORT ).show();
	}
	
    /**
     * Used by getEditedItem, save, showDialog and the delete confirmation. The name is only
     * trimmed here, so it may be empty or a duplicate; save applies the default and uniqueness
     * rules before it calls this.
     */
    private TaskList buildEditedTaskList() {
		// Starting from a copy of item means every property not set below keeps item's value.
		TaskList taskList = item.copy();
        
        taskList.setSortCriteria1( sortCriteria1 );
        taskList.setSortCriteria2( sortCriteria2 );
        taskList.setSortCriteria3( sortCriteria3 );
        taskList.setCategoryShowAll( showAllCategories );
        taskList.setShowWithoutCategory( showTasksWithoutCategory );
        taskList.setDisplayedCategories( displayedCategories );
        taskList.setShowAllTasks( showAllTasks );
        taskList.setDueNone( dueDateNone );
        taskList.setDueOverdue( dueDateOverdue );
        taskList.setDueDue( dueDateDue );
        taskList.setDueFutureShow( dueDateFutureShow );
        taskList.setDueFutureAll( dueDateFutureAll );
        taskList.setFutureDueCount( dueDateFutureCount );
        taskList.setFutureDueUnit( dueDateFutureUnit );
        taskList.setNotStarted( taskStateNotStarted );
        taskList.setStarted( taskStateStarted );
        taskList.setWaiting( taskStateWaiting );
        taskList.setDoneFilter( taskStateDone );

        // Trim input string
		taskList.setName( StringUtils.trim( nameField.getText().toString() ) );

		taskList.setVisible( visibleCheckBox.isChecked() );

		return taskList;
	}

}
