package com.solroria.taskstodo.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TasksContentProviderTest {

    @Test
    public void insertQueryUpdateDeleteATask() {
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        final ContentValues values = new ContentValues();
        values.put("A_TITLE", "Buy milk");
        final Uri task = resolver.insert(TasksContentProvider.TASKS_URI, values);

        values.put("A_TITLE", "Buy oat milk");
        assertEquals(1, resolver.update(task, values, null, null));
        try (Cursor cursor = resolver.query(task, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Buy oat milk", cursor.getString(cursor.getColumnIndex("A_TITLE")));
        }
        assertEquals(0, count(resolver, ContentUris.withAppendedId(TasksContentProvider.TASKS_URI, ContentUris.parseId(task) + 1)));

        assertEquals(1, resolver.delete(task, null, null));
        assertEquals(0, count(resolver, task));
    }

    private static int count(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
