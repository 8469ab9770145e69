/*
 * Tests TaskListViewActivity, which pairs a list fragment of task list views with an editor
 * fragment, and its link to TaskActivity's drawer. Views are created directly in TaskDatabase with
 * addView, and stored reads them back by id to see what a save, delete or hide wrote. The action
 * mode is reached by calling onItemLongClick on the fragment and reading its private actionMode
 * field. choose runs a menu entry through the underlying menu, so the fragment's handlers fire.
 * Deletes open a confirmation, which yes answers.
 */
package com.solroria.taskstodo.ui.tasklistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.solroria.taskstodo.ui.UiWait.waitFor;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.ActionMode;
import com.solroria.dialog.ALSDialogFragment;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskList;
import com.solroria.taskstodo.ui.task.TaskActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/**
 * Each test starts TaskListViewActivity under Robolectric and idles the main looper after actions
 * that post work.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskListViewActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** Runs the main looper until the condition holds; the loaders run on their own threads. */
    private static void idle() {
        // Runs only tasks already queued on the main looper; waits on loader threads go through
        // waitFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tests rely on the returned object's getId to find the stored row afterwards.
     */
    private TaskList addView(String name) {
        final TaskList view = new TaskList();
        view.setName(name);
        TaskDatabase.getInstance(context).updateTaskList(context, view);
        return view;
    }

    /**
     * Returns null once the row is gone, which the delete tests assert.
     */
    private TaskList stored(TaskList view) {
        return TaskDatabase.getInstance(context).findTaskList(view.getId());
    }

    /**
     * Inflates a row view for each position and compares its text1; returns -1 when no row carries
     * the name.
     */
    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            final View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) return i;
        }
        return -1;
    }

    /** The list fragment once its rows are loaded. */
    private static TaskListViewListFragment list(TaskListViewActivity activity) throws Exception {
        final TaskListViewListFragment list = (TaskListViewListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.TaskListViewList);
        // Waits for the loader to deliver at least one row before tests look up rows by name.
        waitFor(() -> list.getListView().getCount() > 0);
        return list;
    }

    /** Long-presses the rows, starting the action mode (the first press) and checking them. */
    private static ActionMode longPress(TaskListViewListFragment list, String... names) {
        final ListView listView = list.getListView();
        for (String name : names) {
            final int row = rowOf(listView, name);
            // The first press starts the action mode, and each press also checks its row.
            list.onItemLongClick(listView, null, row, listView.getItemIdAtPosition(row));
        }
        return (ActionMode) ReflectionHelpers.getField(list, "actionMode");
    }

    /** Chooses an item of the action mode as a tap on it does. */
    private static void choose(ActionMode mode, int itemId) {
        // Unwraps to the native menu and performs the item. assertTrue fails when no item with
        // that id handled the call.
        assertTrue(((MenuWrapper) mode.getMenu()).unwrap().performIdentifierAction(itemId, 0));
        idle();
    }

    @Test
    public void newViewIsSavedAndComesInTaskActivitysDrawer() throws Exception {
        // The NEW_ITEM action opens the editor on a new, empty view.
        final TaskListViewActivity activity = Robolectric.buildActivity(TaskListViewActivity.class,
                new Intent("com.solroria.taskstodo.action.NEW_ITEM")).setup().get();
        idle();
        final TaskListViewEditorFragment editor = (TaskListViewEditorFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.TaskListViewEditor);
        assertTrue(editor.isEditorVisible());
        ((EditText) activity.findViewById(R.id.EditTaskListViews_NameField)).setText("Errands");
        // Menu item 201 saves the editor; the toast and the closed editor confirm the save.
        assertTrue(shadowOf(activity).clickMenuItem(201));
        idle();
        assertEquals("Task list view \"Errands\" saved", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isEditorVisible());

        final TaskActivity tasks = Robolectric.buildActivity(TaskActivity.class).setup().get();
        final ListView drawer = (ListView) tasks.findViewById(R.id.left_drawer_list);
        // A fresh TaskActivity builds its drawer from the database, so the new view must show
        // there, at a row after the first.
        waitFor(() -> rowOf(drawer, "Errands") > 0);
    }

    /** Answers Yes in the open delete confirmation. */
    private static void yes(TaskListViewActivity activity) {
        idle();
        // The delete confirmation is the dialog tagged tagFor(7), the same tag the task list uses.
        final DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ALSDialogFragment.tagFor(7));
        dialog.getDialog().findViewById(R.id.PositiveButton).performClick();
        idle();
    }

    @Test
    public void onlyUserDefinedViewsAreDeleted() throws Exception {
        final TaskList mine = addView("Mine");
        final TaskList other = addView("Other");
        final TaskListViewActivity activity = Robolectric.buildActivity(TaskListViewActivity.class).setup().get();
        final TaskListViewListFragment list = list(activity);
        final TaskListViewEditorFragment editor = (TaskListViewEditorFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.TaskListViewEditor);

        // from the editor: a predefined view offers no Delete, a user-defined one asks and goes
        activity.onItemSelected(0L);
        // The view with id 0, opened just above, counts as predefined here, so the editor offers
        // no delete.
        assertFalse(editor.isDeletable());
        activity.closeEditor();
        activity.onItemSelected(other.getId());
        // Menu item 203 asks to delete the open view; the row goes only after yes confirms.
        assertTrue(shadowOf(activity).clickMenuItem(203));
        yes(activity);
        assertNull(stored(other));
        assertFalse(editor.isEditorVisible());

        // from the list's action mode
        final String predefined = ((TextView) list.getListView().getAdapter().getView(0, null, list.getListView())
                .findViewById(android.R.id.text1)).getText().toString();

        ActionMode mode = longPress(list, predefined);
        idle();
        // With only the predefined view checked, Delete is disabled.
        assertFalse(mode.getMenu().findItem(R.id.menuid_delete).isEnabled());
        longPress(list, "Mine");
        // Invalidating rebuilds the menu for the new selection, so Delete becomes enabled once a
        // user-defined view is checked.
        mode.invalidate();
        assertTrue(mode.getMenu().findItem(R.id.menuid_delete).isEnabled());
        choose(mode, R.id.menuid_delete);
        yes(activity);

        assertNull(stored(mine));
        assertEquals("1 deleted", ShadowToast.getTextOfLatestToast());
        // The predefined view in the selection is skipped with its own toast, while the
        // user-defined one is deleted.
        assertTrue(ShadowToast.showedToast("\"" + predefined + "\" is predefined and cannot be deleted"));
        // Waits for the list to reload: Mine gone and the predefined view still in the first row.
        waitFor(() -> rowOf(list.getListView(), "Mine") < 0 && rowOf(list.getListView(), predefined) == 0);
    }

    @Test
    public void theActionModeHidesAndShowsViews() throws Exception {
        final TaskList mine = addView("Mine");
        final TaskListViewListFragment list = list(Robolectric.buildActivity(TaskListViewActivity.class).setup().get());

        ActionMode mode = longPress(list, "Mine");
        // Mine is visible, so item 801 is disabled; item 802 hides it and ends the mode.
        assertFalse(mode.getMenu().findItem(801).isEnabled());
        choose(mode, 802);
        assertFalse(stored(mine).isVisible());
        assertFalse(list.isActionMode());

        // A new press starts a new mode; for the hidden view, 801 is enabled and makes it visible
        // again.
        mode = longPress(list, "Mine");
        assertTrue(mode.getMenu().findItem(801).isEnabled());
        choose(mode, 801);
        assertTrue(stored(mine).isVisible());
    }

    @Test
    public void saveKeepsTheEditorOpenWhenTheViewCannotBeStored() {
        final TaskList mine = addView("Mine");
        final TaskListViewActivity activity = Robolectric.buildActivity(TaskListViewActivity.class).setup().get();
        activity.onItemSelected(mine.getId());
        // The row is deleted after the editor opened it, so the save finds nothing to update and
        // the editor must stay open.
        TaskDatabase.getInstance(context).deleteRecord(mine);   // removed meanwhile, so the update stores nothing
        ((EditText) activity.findViewById(R.id.EditTaskListViews_NameField)).setText("Errands");
        assertTrue(shadowOf(activity).clickMenuItem(201));
        idle();
        assertTrue(((TaskListViewEditorFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.TaskListViewEditor)).isEditorVisible());
    }
}
