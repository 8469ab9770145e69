/*
 * Tests the content provider through a ContentResolver and the TaskDatabase built on it. It covers
 * insert, query, update and delete on one task's URI, and the rule that saving a task whose
 * Toodledo sync date is null keeps the stored date. It also checks the upgrade of a version 5
 * database. The upgrade test closes the helper and deletes the database file first, so the next
 * getInstance opens the hand-built old schema and must migrate it.
 */
package com.solroria.taskstodo.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TasksContentProviderTest {

    @Test
    public void insertQueryUpdateDeleteATask() {
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        final ContentValues values = new ContentValues();
        values.put("A_TITLE", "Buy milk");
        // Insert returns the new row's URI with its id appended, and the rest of the test works
        // through that URI.
        final Uri task = resolver.insert(TasksContentProvider.TASKS_URI, values);

        values.put("A_TITLE", "Buy oat milk");
        // An update through a row URI must touch exactly one row.
        assertEquals(1, resolver.update(task, values, null, null));
        try (Cursor cursor = resolver.query(task, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Buy oat milk", cursor.getString(cursor.getColumnIndex("A_TITLE")));
        }
        // The id one above the inserted one matches no row, so a query by id must not return other
        // tasks.
        assertEquals(0, count(resolver, ContentUris.withAppendedId(TasksContentProvider.TASKS_URI, ContentUris.parseId(task) + 1)));

        assertEquals(1, resolver.delete(task, null, null));
        // After the delete, a query on the same URI returns an empty cursor.
        assertEquals(0, count(resolver, task));
    }

    @Test
    public void aSaveWithoutTheToodledoSyncedDateKeepsTheStoredOne() {
        final Context context = RuntimeEnvironment.getApplication();
        final TaskDatabase db = TaskDatabase.getInstance(context);
        final Task task = Task.newDefault(context);
        task.setTitle("Buy milk");
        task.setToodledoSynced(new Date(1000));
        db.updateTask(context, task);
        // A null date here must not clear the stored one: the second save has to keep the 1000 ms
        // value from the first.
        task.setToodledoSynced(null);
        db.updateTask(context, task);
        assertEquals(new Date(1000), db.findTask(task.getId()).getToodledoSynced());
    }

    @Test
    public void anUpgradeFromVersion5KeepsTheTasksAndTheirCategories() {
        final Context context = RuntimeEnvironment.getApplication();
        // The helper is closed before the file is deleted, so the next getInstance reopens from
        // disk.
        TaskDatabaseHelper.getInstance(context).close();
        context.deleteDatabase(BaseDatabaseHelper.DATABASE_NAME);
        final SQLiteDatabase old = context.openOrCreateDatabase(BaseDatabaseHelper.DATABASE_NAME, 0, null);
        // Builds the tables with the columns version 5 had. Category ids 0 and 7 make the
        // migration keep each task's link by id, including the zero id.
        old.execSQL("CREATE TABLE T_CATEGORY (_id INTEGER PRIMARY KEY AUTOINCREMENT, A_NAME TEXT, A_CREATED INTEGER NOT NULL, A_CHANGED INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE T_TASK (_id INTEGER PRIMARY KEY AUTOINCREMENT, A_TITLE TEXT, A_CATEGORY INTEGER, A_PRIO INTEGER, A_TASKSTATE INTEGER,"
                + " A_NOTE TEXT, A_DUE INTEGER, A_DUEWHOLEDAY NUMERIC, A_CREATED INTEGER NOT NULL, A_CHANGED INTEGER NOT NULL,"
                + " A_COMPLETED INTEGER, A_REPETITION TEXT, A_ALARM TEXT)");
        old.execSQL("INSERT INTO T_CATEGORY VALUES (0, 'Home', 1, 1), (7, 'Garden', 1, 1)");
        old.execSQL("INSERT INTO T_TASK (_id, A_TITLE, A_CATEGORY, A_CREATED, A_CHANGED) VALUES (3, 'Mow the lawn', 7, 1, 1), (4, 'Tidy up', 0, 1, 1)");
        // An older version number makes the helper run its upgrade on the next open.
        old.setVersion(5);
        old.close();

        final TaskDatabase db = TaskDatabase.getInstance(context);
        assertEquals("Garden", db.findTask(3L).getCategory().getName());
        assertEquals("Home", db.findTask(4L).getCategory().getName());
    }

    /**
     * Counts the rows a query on the URI returns and closes the cursor.
     */
    private static int count(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
