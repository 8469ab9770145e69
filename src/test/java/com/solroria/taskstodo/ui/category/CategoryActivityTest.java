/*
 * Drives CategoryActivity with its list and editor fragments, and checks the outcome in
 * TaskDatabase and through the tasks content provider. start() builds the activity and idles the
 * main looper. save() fills the editor and chooses menu item 201, and yes() confirms the dialog
 * tagged ALSDialogFragment.tagFor(7). The tests cover unique names with a single default category,
 * single and multiple deletes that clear the category of its tasks, and a save that finds its
 * record gone. List counts are awaited through UiWait because the loaders fill the list on their
 * own threads.
 */
package com.solroria.taskstodo.ui.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.solroria.taskstodo.ui.UiWait.waitFor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.ActionMode;
import com.solroria.dialog.ALSDialogFragment;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TasksContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setClock() {
        // Sets Robolectric's SystemClock to the real current time before each test.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** Runs the main looper until the condition holds; the loaders run on their own threads. */
    private Category addCategory(String name, boolean isDefault) {
        // Writes the category straight to the database; the tests then use its id, so the write
        // must give the object an id.
        final Category category = new Category(name);
        category.setDefaultCategory(isDefault);
        TaskDatabase.getInstance(context).updateCategory(context, category);
        return category;
    }

    /** name: default flag, for the categories not deleted, by name. */
    private List<String> categories() {
        final List<String> result = new ArrayList<String>();
        // The expected strings below are in name order, and that order is what the comparisons
        // depend on.
        for (Category c : TaskDatabase.getInstance(context).getCategories(context, false)) {
            result.add(c.getName() + ":" + c.isDefaultCategory());
        }
        return result;
    }

    private static CategoryActivity start() {
        final CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static CategoryEditorFragment editor(CategoryActivity activity) {
        // The editor is the fragment held in the CategoryEditor container of the activity's
        // layout.
        return (CategoryEditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.CategoryEditor);
    }

    /** Fills the open editor and chooses Save. */
    private static void save(CategoryActivity activity, String name, boolean isDefault) {
        ((EditText) activity.findViewById(R.id.EditCategory_TitleField)).setText(name);
        ((CheckBox) activity.findViewById(R.id.EditCategory_IsDefaultField)).setChecked(isDefault);
        // clickMenuItem returns true only when the menu item was handled, so a Save item that is
        // missing fails here.
        assertTrue(shadowOf(activity).clickMenuItem(201));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers Yes in the open delete confirmation. */
    private static void yes(CategoryActivity activity) {
        // Idling first lets the dialog fragment transaction commit so the tag lookup can find it.
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ALSDialogFragment.tagFor(7));
        dialog.getDialog().findViewById(R.id.PositiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedNamesAreUniqueAndOneCategoryIsTheDefault() throws Exception {
        // the new database holds Ideas, Personal (the default), Shopping and Work
        final Category work = TaskDatabase.getInstance(context).queryCategoryByName("Work").readFirst();
        final CategoryActivity activity = start();
        final CategoryListFragment list = (CategoryListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.CategoryList);
        // The list only holds the four built-in categories once its loader has delivered them, so
        // the test waits for that.
        waitFor(() -> list.getListView().getCount() == 4);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuid_new_generic));
        assertTrue(editor(activity).isEditorVisible());
        // A blank name closes the editor and still stores a category, which appears below as New
        // category.
        save(activity, "  ", false);
        assertFalse(editor(activity).isEditorVisible());
        activity.onNewItemRequested(false);
        // Work already exists with a different case, so the name is stored as work 1. Because it
        // is saved as the default, Personal loses its default flag and only one default is left.
        save(activity, "work", true);
        assertEquals("Category \"work 1\" saved", ShadowToast.getTextOfLatestToast());
        assertEquals("[Ideas:false, New category:false, Personal:false, Shopping:false, Work:false, work 1:true]",
                categories().toString());
        waitFor(() -> list.getListView().getCount() == 6);

        // an opened category saved as it is is not written again
        activity.onItemSelected(work.getId());
        save(activity, "Work", false);
        assertEquals("Category \"Work\" not changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksAndTheTasksLoseTheCategory() throws Exception {
        final Category home = addCategory("Home", false);
        final ContentValues values = new ContentValues();
        // The task is inserted through the content provider with raw column names so it points at
        // Home by id.
        values.put("A_TITLE", "Paint the fence");
        values.put("A_CATEGORY", home.getId());
        final Uri task = context.getContentResolver().insert(TasksContentProvider.TASKS_URI, values);

        final CategoryActivity activity = start();
        activity.onItemSelected(home.getId());
        // Menu item 203 opens the confirmation that yes answers for the opened category.
        assertTrue(shadowOf(activity).clickMenuItem(203));
        yes(activity);

        assertFalse(categories().toString().contains("Home"));
        assertFalse(editor(activity).isEditorVisible());

        // several at once from the list: long-press starts the action mode, Delete asks
        final CategoryListFragment list = (CategoryListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.CategoryList);
        waitFor(() -> list.getListView().getCount() == 4);
        // A long press on row 0 starts the action mode, and clicking row 1 adds it to the
        // selection. In name order these are Ideas and Personal, which is why only Shopping and
        // Work are left.
        list.onItemLongClick(list.getListView(), null, 0, list.getListView().getItemIdAtPosition(0));
        list.getListView().performItemClick(null, 1, list.getListView().getItemIdAtPosition(1));
        // The action mode is read from the list's actionMode field by reflection, and its wrapped
        // menu is unwrapped to fire the delete item.
        final ActionMode mode = (ActionMode) ReflectionHelpers.getField(list, "actionMode");
        ((MenuWrapper) mode.getMenu()).unwrap().performIdentifierAction(R.id.menuid_delete, 0);
        yes(activity);
        assertEquals("[Shopping:false, Work:false]", categories().toString());
        final Cursor c = context.getContentResolver().query(task, null, null, null, null);
        assertTrue(c.moveToFirst());
        // Deleting a category leaves its tasks in place with the category column set to null.
        assertTrue(c.isNull(c.getColumnIndexOrThrow("A_CATEGORY")));
        c.close();
    }

    @Test
    public void saveKeepsTheEditorOpenWhenTheCategoryCannotBeStored() {
        final Category home = addCategory("Home", false);
        final CategoryActivity activity = start();
        activity.onItemSelected(home.getId());
        // The record is removed after the editor has loaded it, so the save that follows finds no
        // row to update and the editor must stay open.
        TaskDatabase.getInstance(context).deleteRecord(home);   // removed meanwhile, so the update stores nothing
        save(activity, "House", false);
        assertTrue(editor(activity).isEditorVisible());
    }
}
