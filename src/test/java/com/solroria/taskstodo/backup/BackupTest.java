/*
 * Robolectric tests of the backup flow. On the listener, choice 0 exports the database to a backup
 * file. Choice 1 lists the backups and restores the one picked. Each outcome is reported by a
 * toast that gives the imported and total counts and the file name. The first test compares a text
 * form of every task before export with the same form after restoring into a database emptied by
 * raw SQL, so any field lost on the round trip fails it. The second test writes a gzipped file
 * that is not a backup and checks that importing it gives the illegal-format error and zero tasks.
 */
package com.solroria.taskstodo.backup;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskState;
import com.solroria.taskstodo.ui.dialog.BackupRestoreListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a task with the app's defaults for new tasks, links it to the category looked up by
     * name, and stores it. The category must already be in the database.
     */
    private Task saveTask(TaskDatabase db, String title, String categoryName) {
        final Task task = Task.newDefault(context);
        task.setTitle(title);
        task.setCategory(db.queryCategoryByName(categoryName).readFirst());
        db.updateTask(context, task);
        return task;
    }

    /**
     * Joins the fields a backup has to carry into one bar-separated line, including the category's
     * deleted flag. Two lists of these lines then compare all the fields at once.
     */
    private static String describe(Task t) {
        return t.getTitle() + "|" + t.getNote() + "|" + t.getDue() + "|" + t.getPriority() + "|" + t.getTaskState() + "|"
                + t.getCategory().getName() + "|" + t.getCategory().isDeleted() + "|" + t.getRepetition() + "|" + t.getAlarm();
    }

    /**
     * Gives one line per task in query order, so the list comparison also needs the restore to
     * keep that order.
     */
    private static List<String> allTasks(TaskDatabase db) {
        final List<String> result = new ArrayList<String>();
        for (Task t : db.queryAllTasks().readAllTasks(false)) {
            result.add(describe(t));
        }
        return result;
    }

    @Test
    public void aBackupRestoredIntoAnEmptyDatabaseGivesBackTheTasks() {
        // Aligns the emulated system clock with real time, so times read from either clock agree.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        final TaskDatabase db = TaskDatabase.getInstance(context);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final BackupRestoreListener listener = new BackupRestoreListener(activity);
        // An export with nothing stored must end in the no-tasks toast rather than a file.
        listener.onClick(null, 0);
        assertEquals(context.getString(R.string.NoTasksToExport), ShadowToast.getTextOfLatestToast());

        db.updateCategory(context, new Category("Errands"));
        final Task milk = saveTask(db, "Buy milk", "Errands");
        milk.setNote("two litres");
        // Sets the due date three days ahead: 3 × 86,400,000 ms per day.
        milk.setDue(new Date(System.currentTimeMillis() + 3 * 86400000L));
        milk.setPriority(1);
        milk.setTaskState(TaskState.STARTED.ordinal());
        milk.setRepetition("every 2 weeks");
        milk.setAlarm("active alarm 10 minutes before due");
        // Saves again so the fields set after the first save reach the database.
        db.updateTask(context, milk);
        saveTask(db, "Call Bob", context.getString(R.string.Category_Default));
        final List<String> before = allTasks(db);

        listener.onClick(null, 0);
        final String file = BackupManager.listBackups()[0];
        // The toast must name the file just written and count 2 of 2.
        assertEquals("2 of 2 tasks (" + file + ")", ShadowToast.getTextOfLatestToast());

        // an empty database: no tasks, the new category gone, the standard one deleted
        TaskDatabase.execSql("DELETE FROM T_TASK");
        TaskDatabase.execSql("DELETE FROM T_CATEGORY WHERE A_NAME = ?", "Errands");
        // The default category is flagged deleted, not removed. The descriptions include that
        // flag, so the restore must bring it back as it was before.
        TaskDatabase.execSql("UPDATE T_CATEGORY SET A_DELETED = 1 WHERE A_NAME = ?", context.getString(R.string.Category_Default));

        // Choice 1 opens a dialog listing the backup names. Clicking the first row restores that
        // file.
        listener.onClick(null, 1);
        final AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(file, list.getListView().getAdapter().getItem(0).toString());
        list.getListView().performItemClick(null, 0, 0);
        assertEquals("2 of 2 tasks (" + file + ")", ShadowToast.getTextOfLatestToast());
        // Every described field, and the task order, must come back as before.
        assertEquals(before, allTasks(db));
    }

    @Test
    public void aFileThatIsNoBackupReportsTheIllegalFormat() throws Exception {
        final TaskDatabase db = TaskDatabase.getInstance(context);
        saveTask(db, "Buy milk", context.getString(R.string.Category_Default));
        // An export yields a file in the backup folder, and the import looks files up by name in
        // that folder.
        final File backup = BackupManager.exportBackup(context, db).file;
        final File other = new File(backup.getParentFile(), "notes.xml.gz");
        // Writes gzipped XML text that is not a backup into the same folder as the real one.
        final Writer out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(other)), "UTF-8");
        out.write("<string>shopping notes</string>");
        out.close();

        final BackupManager.BackupResult result = BackupManager.importBackup(context, db, other.getName());
        // The file is removed before the assertions, so a failing check does not leave it behind.
        other.delete();
        assertEquals(context.getString(R.string.IllegalBackupFormat), result.error.toString());
        assertEquals(0, result.imported);
    }
}
