/*
 * Turns the rows of a category query into Category objects. It can read one row at a time:
 * readCurrent reads the cursor's current row and readFirst reads row 0. It can also iterate from
 * the current row to the end. The iterator and readCurrent share the wrapped cursor's position,
 * while readFirst puts back the position it found. readAll reads every row into a list and then
 * closes the cursor, so the object can't be read again afterwards.
 */
package com.solroria.taskstodo.database;

import android.database.Cursor;

import com.solroria.util.Joiner;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Wraps a cursor over category rows and reads each row as a Category. A null cursor behaves as an
 * empty result: reads return null, the size is 0 and the iterator yields nothing.
 */
public final class CategoryCursor implements Closeable, Iterable<Category> {
    private final DatabaseHelper db;
    protected final Cursor cursor;
    /**
     * Column indices are looked up once by name; getColumnIndex gives -1 for a column the query
     * didn't return, and every index is -1 when there is no cursor.
     */
    private final int idColumn;
    private final int nameColumn;
    private final int deletedColumn;
    private final int defaultCategoryColumn;
    private final int toodledoIdColumn;
    private final int toodledoDeletedColumn;
    private final int gTasksIdColumn;
    private final int gTasksDeletedColumn;
    private final int createdColumn;
    private final int changedColumn;

    public CategoryCursor(DatabaseHelper db, Cursor cursor) {
        this.db = db;
        this.cursor = cursor;
        if (cursor != null) {
            idColumn = cursor.getColumnIndex("_id");
            nameColumn = cursor.getColumnIndex("A_NAME");
            deletedColumn = cursor.getColumnIndex("A_DELETED");
            defaultCategoryColumn = cursor.getColumnIndex("A_DEFAULTCATEGORY");
            toodledoIdColumn = cursor.getColumnIndex("A_TOODLEDOID");
            toodledoDeletedColumn = cursor.getColumnIndex("A_TOODLEDODELETED");
            gTasksIdColumn = cursor.getColumnIndex("A_GTASKSID");
            gTasksDeletedColumn = cursor.getColumnIndex("A_GTASKSDELETED");
            createdColumn = cursor.getColumnIndex("A_CREATED");
            changedColumn = cursor.getColumnIndex("A_CHANGED");
        } else {
            idColumn = -1;
            nameColumn = -1;
            deletedColumn = -1;
            defaultCategoryColumn = -1;
            toodledoIdColumn = -1;
            toodledoDeletedColumn = -1;
            gTasksIdColumn = -1;
            gTasksDeletedColumn = -1;
            createdColumn = -1;
            changedColumn = -1;
        }
    }

    /**
     * Reads the row at the cursor's current position without moving it, so the caller must have
     * placed the cursor on a row. Each nullable column maps SQL null to Java null, and the
     * timestamp columns are read as epoch milliseconds and wrapped in Date. The default flag is
     * the only column without a null check: any stored value above 0 means true.
     */
    public final Category readCurrent() {
        return cursor == null ? null
                : new Category(((cursor.isNull(idColumn))
                        ? null
                        : cursor.getLong(idColumn)),
                        (cursor.isNull(nameColumn))
                                ? null
                                : cursor.getString(nameColumn),
                        (cursor.isNull(deletedColumn))
                                ? null
                                : new Date(cursor.getLong(deletedColumn)),
                        (cursor.getShort(defaultCategoryColumn) > 0),
                        (cursor.isNull(toodledoIdColumn))
                                ? null
                                : cursor.getLong(toodledoIdColumn),
                        (cursor.isNull(toodledoDeletedColumn))
                                ? null
                                : new Date(cursor.getLong(toodledoDeletedColumn)),
                        (cursor.isNull(gTasksIdColumn))
                                ? null
                                : cursor.getString(gTasksIdColumn),
                        (cursor.isNull(gTasksDeletedColumn))
                                ? null
                                : new Date(cursor.getLong(gTasksDeletedColumn)),
                        (cursor.isNull(createdColumn))
                                ? null
                                : new Date(cursor.getLong(createdColumn)),
                        (cursor.isNull(changedColumn))
                                ? null
                                : new Date(cursor.getLong(changedColumn))
                );
    }

    public final Category readFirst() {
        return get(0);
    }

    /**
     * Moves to the index, reads, and in the finally block moves back to the saved position, even
     * if the read throws, so an iteration in progress keeps its place. An index outside 0 to count
     * minus 1 makes moveToPosition return false, and the result is null.
     */
    private Category get(int index) {
        if (cursor == null)
            return null;

        int oldPosition = cursor.getPosition();
        try {
            return cursor.moveToPosition(index)
                    ? readCurrent()
                    : null;
        } finally {
            cursor.moveToPosition(oldPosition);
        }
    }

    @Override
    public final void close() {
        if (cursor != null)
            cursor.close();
    }

    /**
     * Row count, or 0 when there is no cursor, which makes isEmpty true.
     */
    private int size() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public final boolean isEmpty() {
        return size() == 0;
    }

    /**
     * moveToFirst is needed because the iterator only rewinds a cursor that is still before the
     * first row. An empty result gives a new empty list, and the cursor is closed on every path,
     * exceptions included.
     */
    public final List<Category> readAll() {
        if (cursor == null)
            return new ArrayList<Category>();

        try {
            return cursor.moveToFirst()
                    ? Joiner.toList(this)
                    : new ArrayList<Category>();
        } finally {
            close();
        }
    }

    @Override
    public final Iterator<Category> iterator() {
        // The iterator starts at the cursor's current row and rewinds only a cursor that hasn't
        // moved yet. next reads the row and then advances, so hasNext turns false once the last
        // row has been read. A second iterator on the same cursor yields nothing after the first
        // has run to the end.
        return new Iterator<Category>() {

            {
                if ((cursor != null) && (cursor.isBeforeFirst()))
                    cursor.moveToFirst();
            }

            @Override
            public final boolean hasNext() {
                return (cursor != null) && (!cursor.isAfterLast());
            }

            @Override
            public final Category next() {
                Category category = readCurrent();
                if (cursor != null)
                    cursor.moveToNext();
                return category;
            }

            @Override
            public final void remove() {
                throw new UnsupportedOperationException("remove not supported");
            }
        };
    }

}
