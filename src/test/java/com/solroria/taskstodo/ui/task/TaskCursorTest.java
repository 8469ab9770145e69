/*
 * Checks how the due-date filters of a task list view combine in TaskCursor.queryTasks. Four tasks
 * are inserted: three days overdue, due today, due in five days and undated. Each query first
 * overwrites the filter columns of view 1000, then collects the titles it lists in sorted order.
 * Ranges that touch are expected to merge, while a gap between chosen ranges stays unlisted.
 */
package com.solroria.taskstodo.ui.task;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import com.solroria.taskstodo.database.TasksContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class TaskCursorTest {

    /**
     * Id of the task list view whose filter columns each titlesFor call overwrites before
     * querying.
     */
    private static final int CUSTOM_VIEW = 1000;
    private final Context context = RuntimeEnvironment.getApplication();

    /** The framework's clock starts at 0 under Robolectric; the app reads the real time. */
    @Before
    public void setClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /**
     * A null offset leaves A_DUE unset, so the task is undated; otherwise the task is due at noon
     * on the offset day, for example -3 for noon three days ago.
     */
    private void insertTask(String title, Integer daysFromToday) {
        final ContentValues values = new ContentValues();
        values.put("A_TITLE", title);
        if (daysFromToday != null) {
            final Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 12);
            c.add(Calendar.DAY_OF_MONTH, daysFromToday);
            values.put("A_DUE", c.getTimeInMillis());
        }
        context.getContentResolver().insert(TasksContentProvider.TASKS_URI, values);
    }

    /** The titles the custom view lists with the given due filters and every state shown. */
    private TreeSet<String> titlesFor(boolean none, boolean overdue, boolean due, boolean future) {
        final ContentValues values = new ContentValues();
        // Show-all is switched off so the due flags apply. Every state and all categories are
        // shown, so only the due flags decide which tasks are listed.
        values.put("A_FILTER_SHOWALLTASKS", 0);
        values.put("A_FILTER_DUEDATE_NONE", none ? 1 : 0);
        values.put("A_FILTER_DUEDATE_OVERDUE", overdue ? 1 : 0);
        values.put("A_FILTER_DUEDATE_DUE", due ? 1 : 0);
        values.put("A_FILTER_DUEDATE_FUTURESHOW", future ? 1 : 0);
        values.put("A_FILTER_DUEDATE_FUTUREALL", 1);
        for (String state : new String[] { "NOTSTARTED", "STARTED", "WAITING", "DONE" }) {
            values.put("A_FILTER_TASKSTATE_" + state, 1);
        }
        values.put("A_FILTER_CATEGORY_SHOWALL", 1);
        context.getContentResolver().update(ContentUris.withAppendedId(TasksContentProvider.TASKLISTVIEWS_URI, CUSTOM_VIEW), values, null, null);
        // A TreeSet sorts the titles, so the expected strings do not depend on cursor order.
        final TreeSet<String> result = new TreeSet<String>();
        final Cursor cursor = TaskCursor.queryTasks(context, CUSTOM_VIEW);
        while (cursor.moveToNext()) result.add(cursor.getString(cursor.getColumnIndex("A_TITLE")));
        cursor.close();
        return result;
    }

    @Test
    public void dueFiltersJoinTouchingRangesAndKeepGaps() {
        insertTask("overdue", -3);
        insertTask("today", 0);
        insertTask("future", 5);
        insertTask("undated", null);

        // overdue and future do not touch: today's task stays out
        assertEquals("[future, overdue]", titlesFor(false, true, false, true).toString());
        // overdue and due touch and join into one range up to the end of today
        assertEquals("[overdue, today]", titlesFor(false, true, true, false).toString());
        // With all four due ranges on, including undated, every task is listed.
        assertEquals("[future, overdue, today, undated]", titlesFor(true, true, true, true).toString());
    }
}
