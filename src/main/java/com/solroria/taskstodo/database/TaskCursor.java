/*
 * Wraps an Android Cursor over task rows and turns each row into a Task, resolving every column
 * index by name once in the constructor so that per-row reads use only indexes. Rows can be read
 * at the current position, at a given position, or all at once; the iterator and readAllTasks move
 * the cursor, while readTaskAt, and readAllTasks when not closing, put it back where it was. A
 * null cursor is accepted throughout and behaves as an empty result. The caller is responsible for
 * closing, either through close or through readAllTasks(true).
 */
package com.solroria.taskstodo.database;

import android.database.Cursor;

import com.solroria.util.Joiner;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class TaskCursor
		implements Closeable, Iterable<Task> {

	/**
	 * Used only by readTask to turn a stored category id into a category object, with one
	 * findCategory call for each row that has a category.
	 */
	private final DatabaseHelper db;

	/**
	 * May be null; every public method checks for this before touching it, so a null cursor reads
	 * as zero rows.
	 */
	protected final Cursor cursor;

	/**
	 * Column indexes are looked up by name once in the constructor. getColumnIndex yields -1 for a
	 * name missing from the cursor's projection, and all indexes are -1 when the cursor is null.
	 */
	private final int idColumn;
	private final int titleColumn;
	private final int categoryColumn;
	private final int prioColumn;
	private final int taskStateColumn;
	private final int noteColumn;
	private final int dueColumn;
	private final int dueWholeDayColumn;
	private final int repetitionColumn;
	private final int alarmColumn;
	private final int alarmNotificationIdColumn;
	private final int completedColumn;
	private final int deletedColumn;
	private final int parentColumn;
	private final int toodledoIdColumn;
	private final int toodledoParentColumn;
	private final int toodledoSyncedColumn;
	private final int toodledoDeletedColumn;
	private final int gTasksIdColumn;
	private final int gTasksParentColumn;
	private final int gTasksPositionColumn;
	private final int gTasksHiddenColumn;
	private final int gTasksSyncedColumn;
	private final int gTasksDeletedColumn;

	private final int createdColumn;
	private final int changedColumn;

	public TaskCursor(DatabaseHelper db, Cursor cursor) {
		this.db = db;
		this.cursor = cursor;
		if (this.cursor != null) {
			idColumn = cursor.getColumnIndex("_id");
			titleColumn = cursor.getColumnIndex("A_TITLE");
			categoryColumn = cursor.getColumnIndex("A_CATEGORY");
			prioColumn = cursor.getColumnIndex("A_PRIO");
			taskStateColumn = cursor.getColumnIndex("A_TASKSTATE");
			noteColumn = cursor.getColumnIndex("A_NOTE");
			dueColumn = cursor.getColumnIndex("A_DUE");
			dueWholeDayColumn = cursor.getColumnIndex("A_DUEWHOLEDAY");
			repetitionColumn = cursor.getColumnIndex("A_REPETITION");
			alarmColumn = cursor.getColumnIndex("A_ALARM");
			alarmNotificationIdColumn = cursor.getColumnIndex("A_ALARMNOTIFICATIONID");
			completedColumn = cursor.getColumnIndex("A_COMPLETED");
			deletedColumn = cursor.getColumnIndex("A_DELETED");
			parentColumn = cursor.getColumnIndex("A_PARENT");
			toodledoIdColumn = cursor.getColumnIndex("A_TOODLEDOID");
			toodledoParentColumn = cursor.getColumnIndex("A_TOODLEDOPARENT");
			toodledoSyncedColumn = cursor.getColumnIndex("A_TOODLEDOSYNCED");
			toodledoDeletedColumn = cursor.getColumnIndex("A_TOODLEDODELETED");
			gTasksIdColumn = cursor.getColumnIndex("A_GTASKSID");
			gTasksParentColumn = cursor.getColumnIndex("A_GTASKSPARENT");
			gTasksPositionColumn = cursor.getColumnIndex("A_GTASKSPOSITION");
			gTasksHiddenColumn = cursor.getColumnIndex("A_GTASKSHIDDEN");
			gTasksSyncedColumn = cursor.getColumnIndex("A_GTASKSSYNCED");
			gTasksDeletedColumn = cursor.getColumnIndex("A_GTASKSDELETED");
			createdColumn = cursor.getColumnIndex("A_CREATED");
			changedColumn = cursor.getColumnIndex("A_CHANGED");
		} else {
			idColumn = -1;
			titleColumn = -1;
			categoryColumn = -1;
			prioColumn = -1;
			taskStateColumn = -1;
			noteColumn = -1;
			dueColumn = -1;
			dueWholeDayColumn = -1;
			repetitionColumn = -1;
			alarmColumn = -1;
			alarmNotificationIdColumn = -1;
			completedColumn = -1;
			deletedColumn = -1;
			parentColumn = -1;
			toodledoIdColumn = -1;
			toodledoParentColumn = -1;
			toodledoSyncedColumn = -1;
			toodledoDeletedColumn = -1;
			gTasksIdColumn =-1;
			gTasksParentColumn=-1;
			gTasksPositionColumn=-1;
			gTasksHiddenColumn=-1;
			gTasksSyncedColumn=-1;
			gTasksDeletedColumn=-1;
			createdColumn = -1;
			changedColumn = -1;
		}
	}

	public final Task readTask() {
		// Builds a Task from the row at the current position without moving the cursor, so the
		// caller must position it first. SQL NULL in any column becomes a null argument. Date
		// columns hold epoch milliseconds wrapped in Date, and flag columns are read as shorts
		// where only a value above zero means true, so 0 or -1 gives false.
		return cursor == null ?
				null : new Task(!cursor.isNull(idColumn) ? cursor.getLong(idColumn) : null,
						!cursor.isNull(titleColumn) ? cursor.getString(titleColumn) : null,
						cursor.isNull(categoryColumn)?
								null:db. findCategory(cursor.getLong(categoryColumn)),
						!cursor.isNull(prioColumn)?cursor.getInt(prioColumn):null,
						!cursor.isNull(taskStateColumn)?cursor.getInt(taskStateColumn):null,
						!cursor.isNull(noteColumn)?cursor.getString(noteColumn):null,
						!cursor.isNull(dueColumn)?new Date(cursor.getLong(dueColumn)):null,
						!cursor.isNull(dueWholeDayColumn)?cursor.getShort(dueWholeDayColumn) > 0 :null,
						!cursor.isNull(repetitionColumn)?cursor.getString(repetitionColumn):null,
						!cursor.isNull(alarmColumn)?cursor.getString(alarmColumn):null,
						!cursor.isNull(alarmNotificationIdColumn)?cursor.getLong(alarmNotificationIdColumn):null,
						!cursor.isNull(completedColumn)?new Date(cursor.getLong(completedColumn)):null,
						!cursor.isNull(deletedColumn)?new Date(cursor.getLong(deletedColumn)):null,
						!cursor.isNull(parentColumn)?cursor.getLong(parentColumn):null,
						!cursor.isNull(toodledoIdColumn)?cursor.getLong(toodledoIdColumn):null,
						!cursor.isNull(toodledoParentColumn)?cursor.getLong(toodledoParentColumn):null,
						!cursor.isNull(toodledoSyncedColumn)?new Date(cursor.getLong(toodledoSyncedColumn)):null,
						!cursor.isNull(toodledoDeletedColumn)?new Date(cursor.getLong(toodledoDeletedColumn)):null,
						!cursor.isNull(gTasksIdColumn)?cursor.getString(gTasksIdColumn):null,
						!cursor.isNull(gTasksParentColumn)?cursor.getString(gTasksParentColumn):null,
						!cursor.isNull(gTasksPositionColumn)?cursor.getString(gTasksPositionColumn):null,
						!cursor.isNull(gTasksHiddenColumn)?cursor.getShort(gTasksHiddenColumn) > 0 :null,
						!cursor.isNull(gTasksSyncedColumn)?new Date(cursor.getLong(gTasksSyncedColumn)):null,
						!cursor.isNull(gTasksDeletedColumn)?new Date(cursor.getLong(gTasksDeletedColumn)):null,
						!cursor.isNull(createdColumn)?new Date(cursor.getLong(createdColumn)):null,
						!cursor.isNull(changedColumn)?new Date(cursor.getLong(changedColumn)):null
		);
	}

	public final Task readFirstTask() {
		return readTaskAt(0);
	}

	/**
	 * Jumps to the zero-based row, reads it, and in finally moves back to the starting row, so
	 * other readers keep their place even if reading throws. An out-of-range position makes
	 * moveToPosition fail, and the method then returns null, as it does for a null cursor.
	 */
	public final Task readTaskAt(int position) {
		Task result = null;
		if (cursor != null) {
			int originalPos = cursor.getPosition();
			try {
				if (cursor.moveToPosition(position)) {
					result = readTask();
				}
			} finally {
				cursor.moveToPosition(originalPos);
			}
		}
		return result;
	}

	@Override
	public final void close() {
		if (cursor != null) {
			cursor.close();
		}
	}

	public final int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	public final boolean isEmpty() {
		return getCount() == 0;
	}

	/**
	 * Returns every row as a list, starting from the first row regardless of the current position.
	 * With closeOnReturn the cursor is closed in finally, even on failure, and must not be used
	 * afterwards; otherwise the previous position is restored. An empty or null cursor yields a
	 * new empty list.
	 */
	public final List<Task> readAllTasks(boolean closeOnReturn) {
		List<Task> result;
		if (cursor == null) {
			result = new ArrayList<Task>();
		} else {
			final int originalPos = cursor.getPosition();
			try {
				// moveToFirst both rewinds and detects an empty cursor. Afterwards the iterator
				// starts at row 0, because its initializer only moves a cursor that is still
				// before the first row.
				if (cursor.moveToFirst()) {
					result = Joiner.toList(this);
				} else {
					result = new ArrayList<Task>();
				}
			} finally {
				if (closeOnReturn) {
					close();
				} else {
					cursor.moveToPosition(originalPos);
				}
			}
		}
		return result;
	}

	@Override
	public final Iterator<Task> iterator() {
		// Every iterator shares the one underlying cursor, so two iterators used at once advance
		// the same position.
		return new Iterator<Task>() {

			{
				// A fresh cursor sits before the first row; moving it here lets next read at once.
				// A cursor that is already positioned is left alone, so iteration continues from
				// its current row.
				if (cursor != null && cursor.isBeforeFirst()) {
					cursor.moveToFirst();
				}
			}

			@Override
			public final Task next() {
				// Reads the current row and only then advances, so hasNext turns false once the
				// move passes the last row.
				final Task next = readTask();
				if (cursor != null) cursor.moveToNext();
				return next;
			}

			@Override
			public final boolean hasNext() {
				return cursor != null && !cursor.isAfterLast();
			}

			@Override
			public final void remove() {
				throw new UnsupportedOperationException("remove not supported");
			}
		};
	}
}
