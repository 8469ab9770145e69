/*
 * Robolectric tests of the main task screen. Tasks are inserted straight through the content
 * provider, then the activity is built, and helpers wait for the drawer and list pages, which load
 * asynchronously. openPage finds a drawer row by its text, clicks it and waits until the pager
 * shows the matching page with a loaded cursor. titles reads each row's title by rendering the row
 * through the adapter. The tests check which tasks the Today and Completed pages list, that the
 * last page is restored after a full teardown, and that a state chosen from a row's dialog is
 * stored and shown.
 */
package com.solroria.taskstodo.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.solroria.taskstodo.ui.UiWait.waitFor;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.TaskState;
import com.solroria.taskstodo.database.TasksContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest {

    /**
     * Application context, used for the content resolver and string lookups.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The framework's clock starts at 0 under Robolectric; the app reads the real time. */
    @Before
    public void setClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** Runs the main looper until the condition holds; the loaders run on their own threads. */
    private Uri insertTask(String title, long due, int state) {
        // Writes the row directly into the provider with a timed due date (A_DUEWHOLEDAY 0); the
        // returned URI lets a test query the same row later.
        final ContentValues values = new ContentValues();
        values.put("A_TITLE", title);
        values.put("A_DUE", due);
        values.put("A_DUEWHOLEDAY", 0);
        values.put("A_TASKSTATE", state);
        return context.getContentResolver().insert(TasksContentProvider.TASKS_URI, values);
    }

    /**
     * Today at 12:00 in the default time zone; seconds and milliseconds keep their current values,
     * so the exact millis differ between runs but always fall inside today.
     */
    private static long todayNoon() {
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        return c.getTimeInMillis();
    }

    /** Taps the drawer row with the given text and waits for its page to list its tasks. */
    private static ListView openPage(TaskActivity activity, String name) throws Exception {
        final ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
        int row = -1;
        // Renders every row with no view to reuse and keeps the last row whose text1 matches the
        // name.
        for (int i = 0; i < drawer.getCount(); i++) {
            final View view = drawer.getAdapter().getView(i, null, drawer);
            if (name.equals(((TextView) view.findViewById(android.R.id.text1)).getText().toString())) row = i;
        }
        // Row 0 is the entry for a new task list view, so a page row must be at position 1 or
        // later.
        assertTrue("no drawer row " + name, row > 0);
        drawer.performItemClick(null, row, drawer.getAdapter().getItemId(row));
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Pages are offset by one from drawer rows because row 0 has no page; for example, drawer
        // row 3 selects page 2.
        final int page = row - 1;
        // Waits until the pager is on that page, the fragment has its view and adapter, and the
        // loader has delivered a cursor; any one of these can still be missing right after the
        // click.
        waitFor(() -> pager.getCurrentItem() == page && currentList(pager) != null
                && currentList(pager).getAdapter() != null && ((TaskListFragment) current(pager)).getCursorAdapter().getCursor() != null);
        // The clicked row must stay checked in the drawer.
        assertEquals(row, drawer.getCheckedItemPosition());
        return currentList(pager);
    }

    private static Object current(ViewPager pager) {
        // The adapter's current fragment can be null before a page is attached; currentList
        // handles that case.
        return ((TaskListsPagerAdapter) pager.getAdapter()).getCurrentFragment();
    }

    private static ListView currentList(ViewPager pager) {
        final TaskListFragment f = (TaskListFragment) current(pager);
        // getListView needs the fragment's view, so null is returned until that view exists.
        return f == null || f.getView() == null ? null : f.getListView();
    }

    private static List<String> titles(ListView list) {
        final List<String> result = new ArrayList<String>();
        final ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated anew with no view to reuse, and only its Title text is read.
            final View row = adapter.getView(i, null, list);
            result.add(((TextView) row.findViewById(R.id.Title)).getText().toString());
        }
        return result;
    }

    private TaskActivity start() throws Exception {
        final ActivityController<TaskActivity> controller = Robolectric.buildActivity(TaskActivity.class).setup();
        final ListView drawer = (ListView) controller.get().findViewById(R.id.left_drawer_list);
        // More than two rows appear only after the task list views have loaded into the drawer.
        waitFor(() -> drawer.getCount() > 2);
        return controller.get();
    }

    @Test
    public void pagesListTheTasksOfTheirViewAndTheLastPageIsRestored() throws Exception {
        // Inserted before the activity starts, so the first load already includes the task.
        insertTask("Due today", todayNoon(), TaskState.TODO.ordinal());
        final ActivityController<TaskActivity> controller = Robolectric.buildActivity(TaskActivity.class).setup();
        final TaskActivity activity = controller.get();
        final ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
        waitFor(() -> drawer.getCount() > 2);
        // a new task list view, one row per visible view, editing the views
        assertEquals(context.getString(R.string.NewTaskListView),
                ((TextView) drawer.getAdapter().getView(0, null, drawer)).getText().toString());
        // The drawer starts open on this first launch.
        assertTrue(activity.isDrawerOpen());

        assertEquals("[Due today]", titles(openPage(activity, context.getString(R.string.PredefinedTaskListNames_Today))).toString());
        assertEquals("[]", titles(openPage(activity, context.getString(R.string.PredefinedTaskListNames_Completed))).toString());
        // Remembers the Completed page's index so the restored position can be checked after a
        // restart.
        final int completedPage = ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();

        // Full teardown with no saved instance state, so the new activity must restore the page
        // from state that outlives the activity.
        controller.pause().stop().destroy();
        final TaskActivity again = start();
        final ViewPager pager = (ViewPager) again.findViewById(R.id.pager);
        final ListView againDrawer = (ListView) again.findViewById(R.id.left_drawer_list);
        // The pager must return to the Completed page, and the drawer must check the row one above
        // the page index.
        waitFor(() -> pager.getCurrentItem() == completedPage && againDrawer.getCheckedItemPosition() == completedPage + 1);
    }

    @Test
    public void theStateDialogOfARowSavesTheChosenState() throws Exception {
        // Keeps the URI to query this exact row after the dialog changes it.
        final Uri uri = insertTask("Call back", todayNoon(), TaskState.TODO.ordinal());
        final TaskActivity activity = start();
        final ListView list = openPage(activity, context.getString(R.string.PredefinedTaskListNames_All));
        // The All page holds only this task, so it is row 0.
        final View row = list.getAdapter().getView(0, null, list);

        // Clicking the state button opens an AlertDialog listing the states; the click below uses
        // the DONE ordinal as position and id, so rows follow TaskState order.
        row.findViewById(R.id.TaskState).performClick();
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getListView().performItemClick(null, TaskState.DONE.ordinal(), TaskState.DONE.ordinal());

        // Reads both the state and the completion time of the same row.
        final Cursor c = context.getContentResolver().query(uri, new String[] { "A_TASKSTATE", "A_COMPLETED" }, null, null, null);
        c.moveToFirst();
        assertEquals(TaskState.DONE.ordinal(), c.getInt(0));
        // A non-null A_COMPLETED shows a completion time was stored together with the DONE state.
        assertTrue(!c.isNull(1));
        c.close();
        // the reloaded row shows the done icon
        waitFor(() -> shadowOf(((ImageButton) list.getAdapter().getView(0, null, list).findViewById(R.id.TaskState))
                .getDrawable()).getCreatedFromResId() == R.drawable.check);
    }
}
