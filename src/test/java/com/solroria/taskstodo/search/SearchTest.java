/*
 * Tests task search under Robolectric. SearchTasksActivity takes its query from an ACTION_SEARCH
 * intent. It shows a result-count text and a TaskListFragment of matches, and opens a tapped
 * result in a TaskEditorFragment in the same activity. The suggestion provider is queried directly
 * through the content resolver. Results load off the main thread, so each check waits with waitFor
 * until the count text or the list reaches the expected state. Every task is saved by saveTask,
 * each in a newly stored category of its own.
 */
package com.solroria.taskstodo.search;

import static com.solroria.taskstodo.ui.UiWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.ui.task.TaskEditorFragment;
import com.solroria.taskstodo.ui.task.TaskListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.MessageFormat;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the main looper until the condition holds; the loaders run on their own threads. */
    /** A task saved after install the way the app saves one, in a new category. */
    private Task saveTask(String title, String note, String categoryName) {
        final TaskDatabase db = TaskDatabase.getInstance(context);
        final Category category = new Category(categoryName);
        // The category is stored first so the task can link to a saved row.
        db.updateCategory(context, category);
        final Task task = Task.newDefault(context);
        task.setTitle(title);
        task.setNote(note);
        task.setCategory(category);
        db.updateTask(context, task);
        return task;
    }

    @Test
    public void aSearchListsTheMatchingTasksAndAnEmptyResultSaysSo() throws Exception {
        // Of the two tasks, only the first has milk in its text.
        saveTask("Buy milk", "two litres", "Errands");
        saveTask("Call Bob", null, "Work");
        final SearchTasksActivity activity = Robolectric.buildActivity(SearchTasksActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "milk")).setup().get();
        final TextView text = (TextView) activity.findViewById(R.id.searchText);
        // The text is formatted from both the count and the query. Matching it shows the search
        // for this query finished with one result.
        final String found = MessageFormat.format(context.getString(R.string.search_results), 1, "milk");
        waitFor(() -> found.equals(text.getText().toString()));
        final TaskListFragment results = (TaskListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.SearchResults);
        // The list holds just the one match.
        assertEquals(1, results.getListView().getCount());

        // the search view hands each change of its text to onNewIntent
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cheese"));
        // A new query replaces the old one, and zero results still give the text, here with 0.
        final String none = MessageFormat.format(context.getString(R.string.search_results), 0, "cheese");
        waitFor(() -> none.equals(text.getText().toString()));
    }

    @Test
    public void aTappedResultOpensInTheEditorAndASavedChangeShowsInTheResults() throws Exception {
        saveTask("Buy milk", null, "Errands");
        // Two of the three titles contain milk. The second task is the one the test edits.
        final Task second = saveTask("Milk the cow", "at six", "Farm");
        saveTask("Call Bob", null, "Work");
        final SearchTasksActivity activity = Robolectric.buildActivity(SearchTasksActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "milk")).setup().get();
        final TextView text = (TextView) activity.findViewById(R.id.searchText);
        waitFor(() -> MessageFormat.format(context.getString(R.string.search_results), 2, "milk").equals(text.getText().toString()));
        final ListView list = ((TaskListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.SearchResults)).getListView();
        // The test does not fix the order of the two results. The row is found by comparing the
        // first row's id with the second task's id; if it differs, the other row is taken.
        final int row = list.getItemIdAtPosition(0) == second.getId() ? 0 : 1;
        // The click passes a row view, the position and the row id, and the editor then shows that
        // task.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, second.getId());

        final TaskEditorFragment editor = (TaskEditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.TaskEditor);
        final EditText title = (EditText) editor.getView().findViewById(R.id.EditTask_TitleField);
        // The editor fields show the tapped task's title and note.
        assertEquals("Milk the cow", title.getText().toString());
        assertEquals("at six", ((EditText) editor.getView().findViewById(R.id.EditTask_NoteField)).getText().toString());
        title.setText("Milk the goat");
        // Menu item 201 saves the edited task, as the database check below shows. clickMenuItem
        // returns true when the item was handled.
        assertTrue(shadowOf(activity).clickMenuItem(201));
        // Waits until the list is shown again with both results and the row reloaded with the new
        // title.
        waitFor(() -> list.isShown() && list.getCount() == 2
                && "Milk the goat".equals(((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.Title)).getText().toString()));
        // The change also reached the database.
        assertEquals("Milk the goat", TaskDatabase.getInstance(context).findTask(second.getId()).getTitle());
    }

    /**
     * Builds a suggestion URI with the query after the standard suggestion path and a limit of 50.
     * It also passes the query as the selection argument.
     */
    private Cursor suggest(String query) {
        return context.getContentResolver().query(Uri.parse("content://" + SearchTasksSuggestionProvider.AUTHORITY
                + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + query + "?limit=50"), null, " ?", new String[] {query}, null);
    }

    @Test
    public void suggestionsFindTasksByTitleNoteAndCategoryUntilTheyAreDeleted() {
        final Task task = saveTask("Buy milk", "two litres", "Errands");
        // A title prefix, a word of the note, and the category name in lower case each find the
        // task.
        for (String query : new String[] {"mil", "litres", "errands"}) {
            final Cursor cursor = suggest(query);
            assertEquals(query, 1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Buy milk", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            // The intent extra carries the task id as text, so a chosen suggestion names its task.
            assertEquals("" + task.getId(), cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
            cursor.close();
        }
        // After deletion, even a full word of the title finds nothing.
        TaskDatabase.getInstance(context).deleteTask(task, TaskDatabase.SyncTarget.TasksToDo);
        assertEquals(0, suggest("milk").getCount());
    }
}
