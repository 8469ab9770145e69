/*
 * Reads task-list rows from an Android Cursor and turns them into TaskList objects. The
 * constructor looks up each column index once by name, and readCurrent uses those indexes to build
 * a TaskList from whatever row the cursor is on. readFirst reads row 0 and then puts the cursor
 * back where it was. The iterator walks the shared cursor forward. readAll rewinds the cursor,
 * collects every row through the iterator and then closes the cursor. Any other caller must call
 * close itself.
 */
package com.solroria.taskstodo.database;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.solroria.util.Joiner;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Wraps a query cursor and turns its rows into TaskList objects. A null cursor is allowed: every
 * column index becomes -1, readCurrent returns null, iteration yields nothing and readAll
 * returns an empty list.
 */
public final class TaskListCursor implements Closeable, Iterable<TaskList> {

    private final DatabaseHelper db;
    /**
     * May be null. Every method checks this before touching it, which gives the null-cursor
     * behaviour described on the class.
     */
    protected final Cursor cursor;
    
	/**
	 * Column positions are resolved once here so that reading a row does no name lookups; each
	 * holds -1 when its column is not available.
	 */
	private final int idColumn;
	private final int predefinedIndexColumn;
	private final int orderColumn;
	private final int nameColumn;
	private final int nameResourceColumn;
	private final int visibleColumn;
	private final int iconColumn;
	private final int backgroundColumn;
	private final int filter_ShowAllTasksColumn;
	private final int filter_DueDate_NoneColumn;
	private final int filter_DueDate_OverdueColumn;
	private final int filter_DueDate_DueColumn;
	private final int filter_DueDate_FutureShowColumn;
	private final int filter_DueDate_FutureAllColumn;
	private final int filter_DueDate_FutureCountColumn;
	private final int filter_DueDate_FutureUnitColumn;
	private final int filter_TaskState_NotStartedColumn;
	private final int filter_TaskState_StartedColumn;
	private final int filter_TaskState_WaitingColumn;
	private final int filter_TaskState_DoneColumn;
	private final int filter_Category_ShowAllColumn;
	private final int filter_Category_ShowWithoutCategoryColumn;
	private final int filter_Category_DisplayedCategoriesColumn;
	private final int sort_Criteria1Column;
	private final int sort_Criteria2Column;
	private final int sort_Criteria3Column;
	private final int createdColumn;
	private final int changedColumn;


	
	public TaskListCursor(DatabaseHelper db, Cursor cursor) {
        this.db = db;
        this.cursor = cursor;
        
        if(this.cursor != null) {
        	// getColumnIndex gives -1 for a name that is not in the query's projection, so a query
        	// that selects fewer columns still constructs, leaving those fields at -1.
        	idColumn = cursor.getColumnIndex(BaseColumns._ID);
        	predefinedIndexColumn = cursor.getColumnIndex("A_PREDEFINEDINDEX");
        	orderColumn = cursor.getColumnIndex("A_ORDER");
        	nameColumn = cursor.getColumnIndex("A_NAME");
        	nameResourceColumn = cursor.getColumnIndex("A_NAMERESOURCE");
        	visibleColumn = cursor.getColumnIndex("A_VISIBLE");
        	iconColumn = cursor.getColumnIndex("A_ICON");
        	backgroundColumn = cursor.getColumnIndex("A_BACKGROUND");
        	filter_ShowAllTasksColumn = cursor.getColumnIndex("A_FILTER_SHOWALLTASKS");
        	filter_DueDate_NoneColumn = cursor.getColumnIndex("A_FILTER_DUEDATE_NONE");
        	filter_DueDate_OverdueColumn = cursor.getColumnIndex("A_FILTER_DUEDATE_OVERDUE");
        	filter_DueDate_DueColumn = cursor.getColumnIndex("A_FILTER_DUEDATE_DUE");
        	filter_DueDate_FutureShowColumn = cursor.getColumnIndex("A_FILTER_DUEDATE_FUTURESHOW");
        	filter_DueDate_FutureAllColumn = cursor.getColumnIndex("A_FILTER_DUEDATE_FUTUREALL");
        	filter_DueDate_FutureCountColumn = cursor.getColumnIndex("A_FILTER_DUEDATE_FUTURECOUNT");
        	filter_DueDate_FutureUnitColumn = cursor.getColumnIndex("A_FILTER_DUEDATE_FUTUREUNIT");
        	filter_TaskState_NotStartedColumn = cursor.getColumnIndex("A_FILTER_TASKSTATE_NOTSTARTED");
        	filter_TaskState_StartedColumn = cursor.getColumnIndex("A_FILTER_TASKSTATE_STARTED");
        	filter_TaskState_WaitingColumn = cursor.getColumnIndex("A_FILTER_TASKSTATE_WAITING");
        	filter_TaskState_DoneColumn = cursor.getColumnIndex("A_FILTER_TASKSTATE_DONE");
        	filter_Category_ShowAllColumn = cursor.getColumnIndex("A_FILTER_CATEGORY_SHOWALL");
        	filter_Category_ShowWithoutCategoryColumn = cursor.getColumnIndex("A_FILTER_CATEGORY_SHOWWITHOUTCATEGORY");
        	filter_Category_DisplayedCategoriesColumn = cursor.getColumnIndex("A_FILTER_CATEGORY_DISPLAYEDCATEGORIES");
        	sort_Criteria1Column = cursor.getColumnIndex("A_SORT_CRITERIA1");
        	sort_Criteria2Column = cursor.getColumnIndex("A_SORT_CRITERIA2");
        	sort_Criteria3Column = cursor.getColumnIndex("A_SORT_CRITERIA3");
        	createdColumn = cursor.getColumnIndex("A_CREATED");
        	changedColumn = cursor.getColumnIndex("A_CHANGED");
        }
        else {
        	// Both branches must assign every final field; this one fills them all with -1 because
        	// there is no cursor to ask.
        	idColumn = -1;
        	predefinedIndexColumn = -1;
        	orderColumn = -1;
        	nameColumn = -1;
        	nameResourceColumn = -1;
        	visibleColumn = -1;
        	iconColumn = -1;
        	backgroundColumn = -1;
        	filter_ShowAllTasksColumn = -1;
        	filter_DueDate_NoneColumn = -1;
        	filter_DueDate_OverdueColumn = -1;
        	filter_DueDate_DueColumn = -1;
        	filter_DueDate_FutureShowColumn = -1;
        	filter_DueDate_FutureAllColumn = -1;
        	filter_DueDate_FutureCountColumn = -1;
        	filter_DueDate_FutureUnitColumn = -1;
        	filter_TaskState_NotStartedColumn = -1;
        	filter_TaskState_StartedColumn = -1;
        	filter_TaskState_WaitingColumn = -1;
        	filter_TaskState_DoneColumn = -1;
        	filter_Category_ShowAllColumn = -1;
        	filter_Category_ShowWithoutCategoryColumn = -1;
        	filter_Category_DisplayedCategoriesColumn = -1;
        	sort_Criteria1Column = -1;
        	sort_Criteria2Column = -1;
        	sort_Criteria3Column = -1;
        	createdColumn = -1;
        	changedColumn = -1;
        }        
    }
	

	/**
	 * The cursor must already sit on a valid row. Nullable columns are checked with isNull and
	 * become null. Flag columns are read with getShort and compared with zero, so a stored 1 gives
	 * true, while 0 or a negative value gives false. Timestamps are epoch milliseconds wrapped in
	 * Date; for example, A_CREATED holding 0 becomes the Date for the epoch. The future-count and
	 * future-unit columns are read as primitives without a null check.
	 */
	public final TaskList readCurrent() {
		return 	cursor == null ? null : 
				new TaskList(
					cursor.isNull(idColumn) ? null : cursor.getLong(idColumn),
					cursor.isNull(predefinedIndexColumn) ? null : cursor.getInt(predefinedIndexColumn),
					cursor.isNull(orderColumn) ? null : cursor.getInt(orderColumn),
					cursor.isNull(nameColumn) ? null : cursor.getString(nameColumn),
					cursor.isNull(nameResourceColumn) ? null : cursor.getInt(nameResourceColumn),
					cursor.getShort(visibleColumn) > 0,
					cursor.isNull(iconColumn) ? null : cursor.getString(iconColumn),
					cursor.isNull(backgroundColumn) ? null : cursor.getString(backgroundColumn),
					cursor.getShort(filter_ShowAllTasksColumn) > 0,
					cursor.getShort(filter_DueDate_NoneColumn) > 0,
					cursor.getShort(filter_DueDate_OverdueColumn) > 0,
					cursor.getShort(filter_DueDate_DueColumn) > 0,
					cursor.getShort(filter_DueDate_FutureShowColumn) > 0,
					cursor.getShort(filter_DueDate_FutureAllColumn) > 0,
					cursor.getLong(filter_DueDate_FutureCountColumn),
					cursor.getInt(filter_DueDate_FutureUnitColumn),
					cursor.getShort(filter_TaskState_NotStartedColumn) > 0,
					cursor.getShort(filter_TaskState_StartedColumn) > 0,
					cursor.getShort(filter_TaskState_WaitingColumn) > 0,
					cursor.getShort(filter_TaskState_DoneColumn) > 0,
					cursor.getShort(filter_Category_ShowAllColumn) > 0,
					cursor.getShort(filter_Category_ShowWithoutCategoryColumn) > 0,
					cursor.isNull(filter_Category_DisplayedCategoriesColumn) ? null : cursor.getString(filter_Category_DisplayedCategoriesColumn),
					cursor.isNull(sort_Criteria1Column) ? null : cursor.getString(sort_Criteria1Column),
					cursor.isNull(sort_Criteria2Column) ? null : cursor.getString(sort_Criteria2Column),
					cursor.isNull(sort_Criteria3Column) ? null : cursor.getString(sort_Criteria3Column),
					cursor.isNull(createdColumn) ? null : new Date(cursor.getLong(createdColumn)),
					cursor.isNull(changedColumn) ? null : new Date(cursor.getLong(changedColumn)));
	}
	
	//get the first row, restoring the cursor position afterwards
	public final TaskList readFirst() {
		// Returns null when the cursor is null or has no rows, because moving to position 0 then
		// fails.
		return get(0);
	}
	
	/**
	 * Saves the caller's position, reads the requested row and restores the position in the
	 * finally block, so even a throwing readCurrent leaves the cursor where it was. For example,
	 * with the cursor on row 3, get(0) reads row 0 and leaves the cursor on row 3 again. An
	 * out-of-range position makes moveToPosition return false, and null is returned.
	 */
	private TaskList get(int position) {
		TaskList taskList = null;
		
		if(cursor != null) {
			int currentPosition = cursor.getPosition();
			
			try {
				if(cursor.moveToPosition(position)) {			
					taskList = readCurrent();
				}
			}
			finally {
				// The saved position can be -1 when the cursor started before the first row;
				// moving back to -1 restores that state.
				cursor.moveToPosition(currentPosition);
			}
		}
		
		return taskList;
	}

	@Override
	public final void close() {
		// Closing a null-wrapped instance does nothing, so close is always callable.
		if(cursor != null) {
			cursor.close();
		}
	}
	
	//get list of all rows and close the cursor
	public final List<TaskList> readAll() {
		
		// Stays null only if the try block throws, in which case the exception propagates rather
		// than this being returned.
		List<TaskList> list = null;

		if(cursor == null) {
			list =  new ArrayList<TaskList>();
		}
		else {
	
			
			try {
				// A false result means the query returned no rows. Moving to the first row also
				// resets a cursor that had been advanced, so the iterator, which starts at the
				// current row, covers every row.
				if(cursor.moveToFirst() == false) {
					// This early return still runs the finally block, so the cursor is closed on
					// the empty path as well.
					return new ArrayList<TaskList>();
				}
				
				// Hands this object to Joiner.toList as an Iterable; the collected rows are the
				// ones its iterator yields from row 0 onward.
				list = Joiner.toList(this);
			}
			finally {
				// After readAll the cursor is closed whatever happened, so this wrapper cannot be
				// read again.
				this.close();
			}
			
		}
		
		return list;
	}

	@Override
	public final Iterator<TaskList> iterator() {
		// The iterator moves the shared cursor and never restores its position. Two iterators, or
		// an iterator mixed with readCurrent, see each other's moves. Iteration starts at the
		// current row unless the cursor is still before the first one.
		return new Iterator<TaskList>() {

			{
				// Prepare the cursor for iteration.
				if (cursor != null && cursor.isBeforeFirst())
					cursor.moveToFirst();
			}
			
			@Override
			public TaskList next() {
				// Reads the row first and then advances, so the last row is returned before
				// hasNext turns false.
				final TaskList taskList = readCurrent();
				if (cursor != null)
					cursor.moveToNext();
				return taskList;
			}
			
			@Override
			public boolean hasNext() {
				// A null cursor reports no elements. Otherwise iteration ends once the cursor
				// moves past the last row.
				return cursor != null && !cursor.isAfterLast();
			}
			
			@Override
			public void remove() {
				// Rows cannot be deleted through the iterator.
				throw new UnsupportedOperationException("remove not supported");
			}
		};
	}

}
