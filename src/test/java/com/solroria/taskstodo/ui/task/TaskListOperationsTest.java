/*
 * Drives the task list page of TaskActivity under Robolectric. Each test inserts tasks through the
 * content provider, then opens the user-defined view from the drawer with openMyTasks. It works
 * the page's buttons, dialogs, options menu or action mode, and checks both the rendered titles
 * and the values stored through TaskList or the provider. setUp runs before each test, so the view
 * starts showing every task and the drawer preference is written before the activity is built.
 * Because the list loader finishes off the main thread, row checks go through assertTitles, which
 * polls the looper instead of reading the list once.
 */
package com.solroria.taskstodo.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.solroria.taskstodo.ui.UiWait.waitFor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuItem;
import com.mobeta.android.dslv.DragSortListView;
import com.solroria.dialog.ALSDialogFragment;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.TaskList;
import com.solroria.taskstodo.database.TaskState;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.taskstodo.ui.CategoryAdapter;
import com.solroria.taskstodo.ui.common.TTDListFragment;
import com.solroria.taskstodo.ui.dialog.datetime.CalendarActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The operations of a task list page: sort, categories, filter and reset buttons, the multi-select
 * action mode, picking a date and deleting completed tasks, each through the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskListOperationsTest {

    /** The user-defined view a new database holds ("My tasks"). */
    private static final int VIEW_ID = 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both fields are set only by openMyTasks, so titles, select, action and dialog must run after
     * it.
     */
    private TaskActivity activity;
    private TaskListFragment page;

    /** The view shows all tasks unless a test sets its filters. */
    @Before
    public void setUp() {
        // Sets the simulated clock to the current wall time, so the app's idea of today matches
        // the dates that noon derives from Calendar.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Writes the show-all flag into the row of VIEW_ID through its own URI; a test that wants
        // other filters overwrites this row before opening the page.
        final ContentValues showAll = new ContentValues();
        showAll.put("A_FILTER_SHOWALLTASKS", 1);
        context.getContentResolver().update(viewUri(VIEW_ID), showAll, null, null);
        // the drawer stays closed, as after a first use (an open drawer holds off the action mode)
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("taskactivity_drawer_closed_manually", true).commit();
    }

    /**
     * Stores one task through the provider and returns its row URI, which tests later pass to
     * update or query. A null due leaves the task undated. The state is stored as the enum
     * ordinal, so the column follows the declaration order of TaskState.
     */
    private Uri insertTask(String title, Long due, TaskState state, Long category) {
        final ContentValues values = new ContentValues();
        values.put("A_TITLE", title);
        values.put("A_DUE", due);
        values.put("A_DUEWHOLEDAY", 0);
        values.put("A_TASKSTATE", state.ordinal());
        values.put("A_CATEGORY", category);
        return context.getContentResolver().insert(TasksContentProvider.TASKS_URI, values);
    }

    /**
     * Returns today at 12:00 moved by whole days; for example, -2 gives noon two days ago. Only
     * hour and minute are reset, so seconds and milliseconds keep their current values.
     */
    private static long noon(int daysFromToday) {
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return c.getTimeInMillis();
    }

    /** Starts the main screen and opens the page of the user-defined view through the drawer. */
    private ListView openMyTasks() throws Exception {
        // setup() runs create, start and resume. The drawer fills from a loader, so the wait holds
        // until it has more than two rows.
        activity = Robolectric.buildActivity(TaskActivity.class).setup().get();
        final ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
        waitFor(() -> drawer.getCount() > 2);
        // The loop keeps the last row whose text1 equals the localized default view name.
        int row = -1;
        for (int i = 0; i < drawer.getCount(); i++) {
            final View view = drawer.getAdapter().getView(i, null, drawer);
            if (context.getString(R.string.DefaultUserDefinedTaskListViewName)
                    .equals(((TextView) view.findViewById(android.R.id.text1)).getText().toString())) row = i;
        }
        drawer.performItemClick(null, row, drawer.getAdapter().getItemId(row));
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The test expects the pager page to be one less than the drawer row; for example, drawer
        // row 3 means page 2.
        final int pageIndex = row - 1;
        // page is assigned inside the lambda, so when the wait ends it holds the shown fragment,
        // with its view built and its cursor loaded.
        waitFor(() -> {
            page = (TaskListFragment) ((TaskListsPagerAdapter) pager.getAdapter()).getCurrentFragment();
            return pager.getCurrentItem() == pageIndex && page != null && page.getView() != null
                    && page.getCursorAdapter().getCursor() != null;
        });
        return page.getListView();
    }

    /**
     * Builds a fresh row view for each adapter position and reads its Title text. The list's
     * toString gives the "[A, B]" form that assertTitles compares.
     */
    private List<String> titles() {
        final ListView list = page.getListView();
        final List<String> result = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final View row = list.getAdapter().getView(i, null, list);
            result.add(((TextView) row.findViewById(R.id.Title)).getText().toString());
        }
        return result;
    }

    /** Waits until the page lists these titles (the loader reloads on its own thread). */
    private void assertTitles(String expected) throws Exception {
        // Up to 100 rounds, each advancing the main looper 50 ms and sleeping 20 ms of real time
        // for the loader thread. If the titles never match, the last assertEquals reports what was
        // rendered.
        for (int i = 0; i < 100 && !expected.equals(titles().toString()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(expected, titles().toString());
    }

    private ALSDialogFragment dialog(String tag) {
        // Idling first commits a dialog that a click has just shown, so the lookup by tag can find
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        final ALSDialogFragment dialog = (ALSDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, dialog);
        return dialog;
    }

    /**
     * Presses the dialog's positive button, then idles so the work the button posted runs before
     * the test checks results.
     */
    private static void ok(ALSDialogFragment dialog) {
        dialog.getRootView().findViewById(R.id.PositiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A dynamic proxy whose getItemId answers the given id and whose other methods answer null. A
     * method with a primitive return would then throw, so the proxy only serves code that reads
     * getItemId.
     */
    private static MenuItem item(int id) {
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? id : null);
    }

    /** Long-presses the rows, which starts the action mode, and returns the mode. */
    private ActionMode select(int... positions) throws Exception {
        final ListView list = page.getListView();
        for (int position : positions) {
            // Calls the list's long-click listener directly with a null view. The first press
            // starts the action mode, and later presses add their rows.
            list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
        }
        // Reads TTDListFragment's private actionMode by reflection, because the callback needs the
        // mode object. assertNotNull fails the test if the presses started no mode.
        final Field field = TTDListFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        final ActionMode mode = (ActionMode) field.get(page);
        assertNotNull(mode);
        return mode;
    }

    /** Runs an entry of the action mode's menu as a tap on it does. */
    private void action(ActionMode mode, int itemId) {
        // Creates a new inner ActionModeCallback of the page and calls onActionItemClicked with a
        // proxy item, then idles so any posted work runs.
        page.new ActionModeCallback().onActionItemClicked(mode, item(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails the test when the query returns no row, and leaves the cursor on the first row;
     * callers close it.
     */
    private Cursor query(Uri uri, String... columns) {
        final Cursor c = context.getContentResolver().query(uri, columns, null, null, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void sortDialogSavesTheDraggedStateOrderAndThePageResorts() throws Exception {
        insertTask("Open", noon(0), TaskState.TODO, null);
        insertTask("Finished", noon(0), TaskState.DONE, null);
        openMyTasks();
        assertTitles("[Open, Finished]");

        page.getView().findViewById(R.id.SortButton).performClick();
        final ALSDialogFragment sort = dialog("sortBy");
        // The first sort criterion's block, which holds its criterion spinner, its order spinner
        // and its drag list of values.
        final View first = sort.getRootView().findViewById(R.id.sortCriteria1);
        ((Spinner) first.findViewById(R.id.criteriaSpinner)).setSelection(3);   // state
        // Idling lets the spinner's selection take effect before the drag list is reordered.
        shadowOf(Looper.getMainLooper()).idle();
        ((DragSortListView) first.findViewById(R.id.draglist)).moveItem(3, 0);   // done first
        ok(sort);

        // The stored string records criterion 3, order 0 and the permutation left by moving item 3
        // to the top: 3,0,1,2.
        assertEquals("criteriaType=3;sortOrder=0;emptyFirst=false;permutation=3,0,1,2", TaskList.getSortCriteria1(VIEW_ID));
        assertTitles("[Finished, Open]");
    }

    @Test
    public void sortingByAlarmFollowsTheChosenDirection() throws Exception {
        final ContentValues alarm = new ContentValues();
        alarm.put("A_ALARM", "active alarm 10 minutes before due");
        // Each task gets its alarm text through an update on the row URI that insertTask returned.
        context.getContentResolver().update(insertTask("Ten", noon(1), TaskState.TODO, null), alarm, null, null);
        alarm.put("A_ALARM", "active alarm 30 minutes before due");
        context.getContentResolver().update(insertTask("Thirty", noon(1), TaskState.TODO, null), alarm, null, null);
        openMyTasks();

        page.getView().findViewById(R.id.SortButton).performClick();
        final View first = dialog("sortBy").getRootView().findViewById(R.id.sortCriteria1);
        ((Spinner) first.findViewById(R.id.criteriaSpinner)).setSelection(9);   // alarm
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) first.findViewById(R.id.sortOrder)).setSelection(1);   // descending
        ok(dialog("sortBy"));

        assertTitles("[Thirty, Ten]");
    }

    @Test
    public void categoryDialogLimitsThePageToTheChosenCategories() throws Exception {
        final Category[] categories = CategoryAdapter.loadCategories(context, true);
        // Row i of the category dialog is expected to match categories[i]; only index 2 is checked
        // below, and the stored list is compared with that category's id.
        insertTask("Report", noon(0), TaskState.TODO, categories[2].getId());
        insertTask("Milk", noon(0), TaskState.TODO, categories[3].getId());
        insertTask("Loose", noon(0), TaskState.TODO, null);
        openMyTasks();
        assertTitles("[Report, Milk, Loose]");

        page.getView().findViewById(R.id.CategoryButton).performClick();
        final ALSDialogFragment dialog = dialog("selectCategories");
        ((CheckBox) dialog.getRootView().findViewById(R.id.showAllCategories)).setChecked(false);
        final ListView list = (ListView) dialog.getRootView().findViewById(android.R.id.list);
        list.setItemChecked(0, false);   // tasks without category
        // Checks only row 2 and unchecks every other category row. With row 0 already unchecked,
        // Milk and the uncategorised Loose drop out.
        for (int i = 1; i < list.getCount(); i++) list.setItemChecked(i, i == 2);
        ok(dialog);

        assertFalse(TaskList.isCategoryShowAll(VIEW_ID));
        assertEquals(String.valueOf(categories[2].getId()), TaskList.getDisplayedCategories(VIEW_ID));
        assertTitles("[Report]");
    }

    @Test
    public void filterDialogShowsOnlyTheChosenDueGroupAndStates() throws Exception {
        insertTask("Overdue", noon(-2), TaskState.TODO, null);
        insertTask("Today", noon(0), TaskState.STARTED, null);
        insertTask("Done today", noon(0), TaskState.DONE, null);
        insertTask("Next week", noon(7), TaskState.TODO, null);
        insertTask("Undated", null, TaskState.TODO, null);
        openMyTasks();

        page.getView().findViewById(R.id.FilterButton).performClick();
        final View root = dialog("filter").getRootView();
        // ids and checked are parallel arrays. Due-today and future-due are on, and not started,
        // started and waiting are on. Show-all, undated, overdue and done are off. So Overdue,
        // Done today, Undated and Next week (beyond 3 days) drop out, leaving Today.
        final int[] ids = { R.id.showAllTasks, R.id.dueNone, R.id.dueOverdue, R.id.dueDue, R.id.dueFutureShow,
                R.id.dueFutureAll, R.id.stateNotStarted, R.id.stateStarted, R.id.stateWaiting, R.id.stateDone };
        final boolean[] checked = { false, false, false, true, true, false, true, true, true, false };
        for (int i = 0; i < ids.length; i++) ((CheckBox) root.findViewById(ids[i])).setChecked(checked[i]);
        ((TextView) root.findViewById(R.id.dueFutureCount)).setText("3");   // 3 days: next week is out
        ((Spinner) root.findViewById(R.id.dueFutureUnit)).setSelection(0);
        ok(dialog("filter"));

        // The count typed into the field is read back from the stored view.
        assertEquals(3L, TaskList.getFutureDueCount(VIEW_ID));
        assertTitles("[Today]");
    }

    @Test
    public void resetFiltersShowsAllTasksAndKeepsTheView() throws Exception {
        insertTask("Open", noon(0), TaskState.TODO, null);
        insertTask("Finished", noon(0), TaskState.DONE, null);
        // Turns off show-all, the done state and show-all categories, so before the reset only the
        // open task shows.
        final ContentValues filters = new ContentValues();
        filters.put("A_FILTER_SHOWALLTASKS", 0);
        filters.put("A_FILTER_TASKSTATE_DONE", 0);
        filters.put("A_FILTER_CATEGORY_SHOWALL", 0);
        final Uri view = viewUri(VIEW_ID);
        context.getContentResolver().update(view, filters, null, null);
        openMyTasks();
        assertTitles("[Open]");

        page.getView().findViewById(R.id.resetFiltersButton).performClick();

        assertTitles("[Open, Finished]");
        final Cursor c = query(view, "A_VISIBLE", "A_FILTER_SHOWALLTASKS", "A_FILTER_CATEGORY_SHOWALL");
        // Joins the three stored flags into one string, so a single assertion checks visibility,
        // show-all tasks and show-all categories after the reset.
        assertEquals("1 1 1", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2));
        c.close();
    }

    /**
     * Appends the view id as a path segment of the views URI.
     */
    private static Uri viewUri(int viewId) {
        return Uri.withAppendedPath(TasksContentProvider.TASKLISTVIEWS_URI, String.valueOf(viewId));
    }

    @Test
    public void actionModeMarksDoneSharesAndDeletesAfterConfirmation() throws Exception {
        final Uri first = insertTask("First", noon(0), TaskState.TODO, null);
        insertTask("Second", noon(1), TaskState.TODO, null);
        openMyTasks();
        assertTitles("[First, Second]");

        action(select(0), 608);   // status: done
        final Cursor c = query(first, "A_TASKSTATE", "A_COMPLETED");
        assertEquals(TaskState.DONE.ordinal(), c.getInt(0));
        // Marking the task done also sets its completion time.
        assertFalse(c.isNull(1));
        c.close();
        // The action ends the mode, so the next select starts a new one.
        assertFalse(page.isActionMode());

        action(select(0, 1), 660);   // share: one message for both tasks
        // Takes the intent the activity started for sharing.
        final Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", shared.getAction() + " " + shared.getType());
        // (?s) lets the dot match line breaks, so the titles may sit on separate lines, but First
        // must come before Second.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).matches("(?s).*First.*Second.*"));

        action(select(1), R.id.menuid_delete);
        // Delete asks first; the test confirms in the dialog tagged with tagFor(7).
        ok(dialog(ALSDialogFragment.tagFor(7)));
        assertTitles("[First]");
        // Strips every non-digit from the toast, so only the deleted count is compared, whatever
        // the wording.
        assertEquals("1", ShadowToast.getTextOfLatestToast().replaceAll("\\D", ""));
    }

    @Test
    public void aPickedDateBecomesTheDueDateOfTheCheckedTasks() throws Exception {
        final Uri task = insertTask("Undated", null, TaskState.TODO, null);
        openMyTasks();
        assertTitles("[Undated]");

        action(select(0), 640);
        // The action asks for a date through startActivityForResult with the type text/datetime.
        final ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("text/datetime", pick.intent.getType());
        // the app's own calendar answers the pick; OK keeps the offered day (today)
        final CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, new Intent(pick.intent)).setup().get();
        ok((ALSDialogFragment) calendar.getSupportFragmentManager().findFragmentByTag(ALSDialogFragment.tagFor(8192)));
        assertEquals(Activity.RESULT_OK, shadowOf(calendar).getResultCode());
        // Hands the calendar's result back to the main activity, as the platform would, so the
        // page writes the due date.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(calendar).getResultIntent());

        final Cursor c = query(task, "A_DUE");
        assertTrue(DateUtils.isToday(c.getLong(0)));
        c.close();
    }

    @Test
    public void deleteCompletedTasksAsksThenDeletesTheDoneTasks() throws Exception {
        insertTask("Open", noon(0), TaskState.TODO, null);
        insertTask("Finished", noon(0), TaskState.DONE, null);
        openMyTasks();
        assertTitles("[Open, Finished]");

        // Fires the options item through a proxy; its confirmation dialog is tagged with the same
        // number.
        page.onOptionsItemSelected(item(403));
        ok(dialog(ALSDialogFragment.tagFor(403)));

        assertTitles("[Open]");
        assertEquals("1", ShadowToast.getTextOfLatestToast().replaceAll("\\D", ""));
    }
}
