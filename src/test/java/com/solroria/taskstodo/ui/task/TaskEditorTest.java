/*
 * Robolectric tests of the task editor, mostly through TaskEditorStandaloneActivity, which open()
 * starts with or without a task id, plus two tests on the main TaskActivity. Menu actions call the
 * editor fragment's onOptionsItemSelected with a proxy MenuItem that only answers getItemId.
 * Dialogs are found by the tag for their request code, and their buttons are pressed inside their
 * root view. The main looper is idled after each step so fragment transactions and posted work
 * finish first. Results are read back from the TaskDatabase singleton, skipping rows marked
 * deleted. Further tests cover the calendar and alarm views, the form's layout and speech input.
 */
package com.solroria.taskstodo.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.text.format.Time;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.solroria.dialog.ALSDialogFragment;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.alarm.ui.DateTimeViewRelativeAlert;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskCursor;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskState;
import com.solroria.taskstodo.ui.dialog.datetime.DateTimeViewCalendar;
import com.solroria.util.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The task editor's jobs, run in the details pane of the main screen and in the standalone editor
 * activity that widgets open.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskEditorTest {

    /**
     * Item ids the editor fragment handles for save, cancel and delete; they reach it only through
     * the proxy built by item().
     */
    private static final int MENU_SAVE = 201;
    private static final int MENU_CANCEL = 202;
    private static final int MENU_DELETE = 203;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared database instance, used both to store fixture tasks and to read back what the editor
     * saved.
     */
    private final TaskDatabase db = TaskDatabase.getInstance(context);

    @Before
    public void setClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    private TaskEditorStandaloneActivity open(Long taskId) {
        final Intent intent = new Intent(context, TaskEditorStandaloneActivity.class);
        // Without the extra the editor opens a new, unsaved task.
        if (taskId != null)
            intent.putExtra("ITEM_TO_EDIT_ID", taskId.longValue());
        return Robolectric.buildActivity(TaskEditorStandaloneActivity.class, intent).setup().get();
    }

    private static TaskEditorFragment editor(TaskEditorStandaloneActivity activity) {
        // The editor fragment sits in the R.id.TaskEditor container of the activity layout.
        return (TaskEditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.TaskEditor);
    }

    private static MenuItem item(final int id) {
        // Every other method returns null. That works while the handler only reads the id, but a
        // method with a primitive return type would throw when unboxing null.
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> "getItemId".equals(method.getName()) ? id : null);
    }

    private static void menu(TaskEditorStandaloneActivity activity, final int id) {
        // Fails unless the editor reports the item as handled, then idles so dialogs and finish()
        // take effect.
        assertTrue(editor(activity).onOptionsItemSelected(item(id)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the shown task list, once it lists the given one; the list loads on its own thread. */
    private static String listedTitles(TaskActivity activity, String title) throws Exception {
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        String titles = "";
        // Polls at most 250 rounds, each idling 50 ms of looper time and sleeping 20 ms of real
        // time so the loader thread can deliver, which gives about 5 s before the current titles
        // are returned as they are.
        for (int i = 0; i < 250 && !titles.contains(title); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            final TaskListFragment page = (TaskListFragment) ((TaskListsPagerAdapter) pager.getAdapter()).getCurrentFragment();
            // Skips rounds where the page, its view or its adapter is not ready yet.
            if (page == null || page.getView() == null || page.getListAdapter() == null) continue;
            final ListAdapter adapter = page.getListAdapter();
            // Rebuilt each round with a semicolon after every title, so a list holding only the
            // new task reads "Buy milk;".
            titles = "";
            for (int row = 0; row < adapter.getCount(); row++)
                titles += ((TextView) adapter.getView(row, null, page.getListView()).findViewById(R.id.Title)).getText() + ";";
        }
        return titles;
    }

    /** Clicks the view, then returns the dialog it opened for the request code. */
    private static ALSDialogFragment click(TaskEditorStandaloneActivity activity, int viewId, int requestCode) {
        activity.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is registered under the tag derived from its request code; the assertion
        // fails when the click opened none.
        final ALSDialogFragment dialog = (ALSDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ALSDialogFragment.tagFor(requestCode));
        assertNotNull(dialog);
        return dialog;
    }

    private static void press(ALSDialogFragment dialog, int buttonId) {
        // Dialog buttons live in the fragment's root view, not in the activity's layout.
        dialog.getRootView().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Task> tasks() {
        final List<Task> result = new ArrayList<Task>();
        final TaskCursor cursor = db.queryAllTasks();
        // queryAllTasks also returns rows marked deleted; only undeleted ones count as tasks.
        for (Task t : cursor)
            if (!t.isDeleted()) result.add(t);
        cursor.close();
        return result;
    }

    private Task store(String title, Date due) {
        final Task task = Task.newDefault(context);
        task.setTitle(title);
        task.setDue(due);
        // Stored as due all day, so due dates later compare at day resolution.
        task.setDueWholeDay(Boolean.TRUE);
        db.updateTask(context, task);
        return task;
    }

    private static Time today() {
        // Today as an all-day Time, normalized; the due dates that tests expect are derived from
        // this value.
        final Time t = TimeUtils.now();
        t.allDay = true;
        TimeUtils.normalizeAllDay(t);
        return t;
    }

    @Test
    public void aNewTaskIsSavedFromTheMainScreenAndListed() throws Exception {
        final TaskActivity activity = Robolectric.buildActivity(TaskActivity.class).setup().get();
        final TaskEditorFragment editor = (TaskEditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.TaskEditor);
        // The main screen hosts the editor, which stays hidden until a new task is started.
        assertFalse(editor.isEditorVisible());
        assertTrue(activity.onOptionsItemSelected(item(R.id.menuid_new_generic)));
        assertTrue(editor.isEditorVisible());
        ((EditText) editor.getView().findViewById(R.id.EditTask_TitleField)).setText("Buy milk");
        // Saved directly on the fragment, without menu(); listedTitles does the idling that
        // follows.
        editor.onOptionsItemSelected(item(MENU_SAVE));

        assertFalse(editor.isEditorVisible());
        // The list must end up holding exactly the new task.
        assertEquals("Buy milk;", listedTitles(activity, "Buy milk"));
    }

    @Test
    public void sharedTextOpensTheEditorWithANewTask() {
        // Shared text: the subject is expected in the title field and the text in the note field.
        final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Article").putExtra(Intent.EXTRA_TEXT, "http://example.org/a");
        final TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, send).setup().get();
        final TaskEditorFragment editor = (TaskEditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.TaskEditor);
        assertTrue(editor.isEditorVisible());
        assertEquals("Article", ((EditText) editor.getView().findViewById(R.id.EditTask_TitleField)).getText().toString());
        assertEquals("http://example.org/a", ((EditText) editor.getView().findViewById(R.id.EditTask_NoteField)).getText().toString());
    }

    @Test
    public void aNewTaskIsStoredOnSave() {
        final TaskEditorStandaloneActivity activity = open(null);
        ((EditText) activity.findViewById(R.id.EditTask_TitleField)).setText("Buy milk");
        ((EditText) activity.findViewById(R.id.EditTask_NoteField)).setText("two litres");
        menu(activity, MENU_SAVE);

        final List<Task> tasks = tasks();
        assertEquals(1, tasks.size());
        assertEquals("Buy milk", tasks.get(0).getTitle());
        assertEquals("two litres", tasks.get(0).getNote());
        // A successful save finishes the standalone activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveClosesOnlyWhenTheTaskIsStoredOrUnchanged() {
        // Saving an unchanged task also closes the editor.
        final TaskEditorStandaloneActivity unchanged = open(store("Kept", null).getId());
        menu(unchanged, MENU_SAVE);
        assertTrue(unchanged.isFinishing());
        final Task task = store("Old task", null);
        final TaskEditorStandaloneActivity activity = open(task.getId());
        db.deleteRecord(task);   // removed meanwhile, so the update stores nothing
        ((EditText) activity.findViewById(R.id.EditTask_TitleField)).setText("New title");
        menu(activity, MENU_SAVE);
        // A save that stores nothing keeps the editor open with the typed title intact.
        assertFalse(activity.isFinishing());
        assertEquals("New title", ((EditText) activity.findViewById(R.id.EditTask_TitleField)).getText().toString());
    }

    @Test
    public void cancelStoresNothing() {
        final TaskEditorStandaloneActivity activity = open(null);
        ((EditText) activity.findViewById(R.id.EditTask_TitleField)).setText("Not this one");
        // Cancel discards the typed title and finishes without storing a task.
        menu(activity, MENU_CANCEL);
        assertEquals(0, tasks().size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteRemovesTheTaskAfterYes() {
        final Task task = store("Old task", null);
        final TaskEditorStandaloneActivity activity = open(task.getId());
        assertEquals("Old task", ((EditText) activity.findViewById(R.id.EditTask_TitleField)).getText().toString());

        menu(activity, MENU_DELETE);
        // Delete first asks a question under the tag for request code 7; the task must still exist
        // until the positive button is pressed.
        final ALSDialogFragment question = (ALSDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ALSDialogFragment.tagFor(7));
        assertNotNull(question);
        assertEquals(1, tasks().size());
        press(question, R.id.PositiveButton);
        assertEquals(0, tasks().size());
    }

    @Test
    public void theDueDateChosenInTheCalendarIsSaved() {
        final Task task = store("Call", null);
        final TaskEditorStandaloneActivity activity = open(task.getId());

        // Request code 1 is the calendar dialog and 2 the time dialog; each one is opened by
        // clicking its button.
        final ALSDialogFragment calendar = click(activity, R.id.DateButton, 1);
        calendar.getRootView().findViewById(R.id.DateView_Set_Tomorrow).performClick();
        press(calendar, R.id.PositiveButton);
        final ALSDialogFragment clock = click(activity, R.id.TimeButton, 2);
        press(clock, R.id.NegativeButton);        // all day
        menu(activity, MENU_SAVE);

        // Expected due date: today plus one day, normalized again so month ends roll over.
        final Time tomorrow = today();
        tomorrow.monthDay++;
        TimeUtils.normalizeAllDay(tomorrow);
        final Task saved = db.findTask(task.getId());
        final Time due = TimeUtils.fromDate(saved.getDue());
        // format3339(true) prints only the date part, so this compares the days and ignores time
        // of day.
        assertEquals(tomorrow.format3339(true), due.format3339(true));
        assertTrue(saved.isDueAllDay());
    }

    /** The calendar dialog of a task due on 15 January 2026. */
    private DateTimeViewCalendar calendar() {
        final Time due = new Time();
        // Time.set takes day, zero-based month and year, so month 0 is January.
        due.set(15, 0, 2026);
        // Stores a task due on that day, opens it and returns the calendar dialog's root view.
        return (DateTimeViewCalendar) click(open(store("Call", new Date(due.toMillis(true))).getId()), R.id.DateButton, 1).getRootView();
    }

    @Test
    public void theWeekNumbersFollowTheRestoredMonth() {
        final DateTimeViewCalendar calendar = calendar();
        calendar.findViewById(R.id.DateView_MonthDay_7_6).performClick();     // a day in February
        final SparseArray<Parcelable> state = new SparseArray<Parcelable>();
        calendar.saveHierarchyState(state);
        // Round-trips the view state, as happens on a configuration change, before the week labels
        // are read.
        calendar.restoreHierarchyState(state);

        final Time first = new Time();
        // The first cell's tag holds the millis of the first shown day; its week number must match
        // the first week label.
        first.set((Long) calendar.findViewById(R.id.DateView_MonthDay_1_1).getTag());
        assertEquals("" + first.getWeekNumber(), ((TextView) calendar.findViewById(R.id.DateView_CalendarWeek1)).getText().toString());
    }

    @Test
    public void theCalendarTakesTheHeightItIsGiven() {
        final View core = calendar().findViewById(R.id.DateView_DateViewCalendarCore);
        // Exact 600 by 1500 specs; the core must report the given height instead of a size of its
        // own.
        core.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        assertEquals(1500, core.getMeasuredHeight());
    }

    @Test
    public void theAlarmViewStartsAtItsTenMinuteDefault() {
        // A relative alert view built on a fresh editor activity must start at 10 minutes.
        assertEquals(10, new DateTimeViewRelativeAlert(open(null)).getMinutes());
    }

    @Test
    public void theFormLaysOutAFieldWhoseContentChanged() {
        final TaskEditorStandaloneActivity activity = open(null);
        final View note = activity.findViewById(R.id.EditTask_NoteField);
        // Idling lets the first layout pass run, so the note has a real width.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final int width = note.getWidth();
        // the note's row keeps its height without the voice button, so the form keeps its bounds
        activity.findViewById(R.id.EditTask_NoteVoice).setVisibility(View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Hiding the voice button must trigger a new layout in which the note grows wider; a
        // laid-out width equal to the measured width shows the layout pass ran.
        assertTrue(note.getWidth() > width);
        assertEquals(note.getMeasuredWidth(), note.getWidth());
    }

    @Test
    public void aRepeatingTaskMarkedDoneIsCopiedAndMovesToItsNextDate() {
        final Time today = today();
        // The task is due today as an all-day task.
        final Task task = store("Water plants", new Date(today.toMillis(true)));
        final TaskEditorStandaloneActivity activity = open(task.getId());

        press(click(activity, R.id.EditTask_RepetitionField, 6), R.id.PositiveButton);   // every day
        // Request code 4 opens the state dialog, whose list rows follow TaskState order, so DONE
        // is clicked at its ordinal.
        final ListView states = (ListView) click(activity, R.id.EditTask_TaskStateField, 4).getRootView().findViewById(android.R.id.list);
        states.performItemClick(null, TaskState.DONE.ordinal(), TaskState.DONE.ordinal());
        menu(activity, MENU_SAVE);

        final List<Task> tasks = tasks();
        // Saving must leave two undeleted tasks: the original and a done copy.
        assertEquals(2, tasks.size());
        final Task moved = db.findTask(task.getId());
        // The copy is whichever listed task has a different id from the original.
        final Task done = tasks.get(0).getId().equals(task.getId()) ? tasks.get(1) : tasks.get(0);
        assertEquals(TaskState.DONE, done.getState());
        assertNull(done.getRepetition());
        // The copy keeps today's due date and has no repetition, so it will not repeat again.
        assertEquals(today.toMillis(true), done.getDue().getTime());
        today.monthDay++;
        // The original moves to tomorrow; normalizeAllDay returns the millis that are compared.
        assertEquals(TimeUtils.normalizeAllDay(today), moved.getDue().getTime());
        assertFalse(moved.isDone());
        // The original keeps its repetition and is no longer done.
        assertEquals("every day relative to due date", moved.getRepetition());
    }

    @Test
    public void speechPutsTheRecognizedTextIntoTheField() {
        final TaskEditorStandaloneActivity activity = open(null);
        activity.findViewById(R.id.EditTask_NoteVoice).performClick();
        // The voice button starts speech recognition for the note field.
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.getAction());

        final ArrayList<String> results = new ArrayList<String>();
        results.add("fresh bread");
        // Delivers a recognizer result to the activity as if the recognizer had returned it.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        // The recognized text is stored with its first letter upper-cased, so "fresh bread"
        // becomes "Fresh bread".
        assertEquals("Fresh bread", ((EditText) activity.findViewById(R.id.EditTask_NoteField)).getText().toString());
    }
}
