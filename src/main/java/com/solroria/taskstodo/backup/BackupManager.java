/*
 * Exports all tasks to a gzip-compressed XStream XML file in a folder on external storage, and
 * imports such files back into the database. Export reads every row of T_TASK, picks a timestamped
 * file name that is not yet taken, and marshals the task list. Import unmarshals a list of tasks,
 * matches each task's category by name to an existing, restored or new category, and stores the
 * tasks while database change notifications are switched off. Both return a BackupResult holding
 * counts, the file and an error text instead of throwing. Both share the serializer setup in
 * createSerializer; import adds attribute aliases and a date converter.
 */
package com.solroria.taskstodo.backup;

import android.content.Context;
import android.os.Environment;

import com.solroria.errorreport.CrashReporter;
import com.solroria.taskstodo.App;
import com.solroria.taskstodo.ChangeNotifier;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.BaseItem;
import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.CategoryCursor;
import com.solroria.taskstodo.database.CategoryEntity;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskCursor;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskList;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.util.IoUtils;
import com.solroria.util.Logger;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class BackupManager {
    /**
     * Computed once at class load; whitespace is stripped, then "Pro" and "Free", so "Tasks Pro"
     * becomes "TasksPro" and then "Tasks".
     */
    private final static File backupDir = new File (Environment.getExternalStorageDirectory(), App.getAppName().replaceAll("\\s+","").replace("Pro", "").replace("Free", ""));

    /**
     * total is the number of tasks read or counted, imported the number stored, error is null on
     * success.
     */
    public static final class BackupResult {
        final public int total;
        final public int imported;
        final public File file;
        final public CharSequence error;

        public BackupResult (final int total, final int imported, final File file, final CharSequence error) {
            this.total = total;
            this.imported = imported;
            this.file = file;
            this.error = error;
        }

        public final boolean hasError() {
            return this.error != null;
        }
    }

    /** Creates the database with its first data. */
    public static void initDefaults() {
        // Asking for a writable database makes the helper create the database if it does not exist
        // yet.
        TaskDatabase.getInstance(App.getAppContext()).getWritableDatabase();
    }

    public static String[] listBackups() {
        final String[] fileList = backupDir.list (new FilenameFilter() { public boolean accept (final File dir, final String filename) { return filename != null && filename.endsWith (".xml.gz"); } } );
        // list returns null when the folder is missing or cannot be read, which is turned into an
        // empty array.
        final String[] res = (fileList == null ? new String[] {} : fileList);
        // The negated comparison sorts descending, so timestamp-named backups come newest first.
        Arrays.sort (res, new Comparator<String>() { public int compare (String left, String right) { return ((left == right ? 0 : (left == null ?  -1 : left.compareTo (right))) * -1); } });
        return res;
    }

    public static BackupResult importBackup (final Context ctx, final TaskDatabase db, final String filename) {
        final File file = new File (backupDir, filename);
        BackupResult backupRes;
        List<Task> tasks = new ArrayList<Task>();
        InputStreamReader in = null;
        try {
            in = new InputStreamReader (new GZIPInputStream (new FileInputStream (file)), "UTF-8");
            final XStream serializer = createSerializer();
            // These aliases are set only for reading, so files whose attributes use the short
            // names a, b and c still fill id, created and changed.
            serializer.aliasAttribute (BaseItem.class, "id", "a");
            serializer.aliasAttribute (BaseItem.class, "created", "b");
            serializer.aliasAttribute (BaseItem.class, "changed", "c");
            serializer.registerConverter (new TimeZoneAliasParser());
            // The cast is unchecked: a non-list root throws ClassCastException here, and a wrong
            // element type throws it while importTasks iterates; both give the format error below.
            tasks = (List<Task>) serializer.fromXML (in);

            int imported = importTasks (ctx, db, 0, tasks);

            backupRes = new BackupResult (tasks.size(), imported, file, null);
        } catch (IOException e) {
            CrashReporter.saveReport (ctx, e);
            // tasks is still the empty list if reading failed before fromXML returned, so total is
            // 0 then.
            backupRes = new BackupResult (tasks.size(), 0, file, e.getLocalizedMessage());
        } catch (ClassCastException e) {
            CrashReporter.saveReport (ctx, e);
            backupRes = new BackupResult (tasks.size(), 0, file, ctx.getText (R.string.IllegalBackupFormat));
        } catch (Throwable e) {
            CrashReporter.saveReport (ctx, e);
            backupRes = new BackupResult (tasks.size(), 0, file, e.getLocalizedMessage());
        } finally {
            IoUtils.closeQuietly (in);
        }
        return backupRes;
    }

    /**
     * count is the starting value, which callers pass as 0; the result is that plus the number of
     * tasks importTask accepted.
     */
    private static int importTasks (final Context ctx, final TaskDatabase db, int count, final List<Task> tasks) {
        try {
            // Notifications are off for the whole loop; the finally block turns them back on and
            // sends a single change notice, even if an import step throws.
            TaskDatabase.setNotifyActive (false);

            int deletedCount = 0;
            for (final Task task : tasks) {
                task.clearIds();

                if (task.getCategory() != null) {
                    // Categories are matched by name, not by id, so a backup category joins an
                    // existing one of the same name.
                    final CategoryCursor cursor = db.queryCategoryByName (task.getCategory().getName());
                    try {
                        Category category;
                        if (cursor.isEmpty()) { // create category if not exists
                            category = task.getCategory();
                            category.setId (null);
                            db.updateCategory (ctx, category);
                        } else {
                            category = cursor.readFirst();
                            // A matching category that is marked deleted is brought back by
                            // clearing its deleted flag before saving.
                            if (category.isDeleted()) { // restore category if deleted
                                category.setDeleted (null);
                            }
                            db.updateCategory (ctx, category);
                        }
                        category.refresh();
                        TaskList.touchAgain();
                        task.setCategory (category);
                    } finally {
                        IoUtils.closeQuietly (cursor);
                    }
                }
                if (db.importTask (ctx, task)) {
                    count++;
                }
                // Deleted tasks are still passed to importTask; they are counted here only for the
                // log line.
                if (task.getDeleted() != null) {
                    deletedCount++;
                }
            }
            Logger.info (deletedCount + " deleted tasks in import");
        } finally {
            TaskDatabase.setNotifyActive (true);
            ChangeNotifier.notifyChanged (ctx, (Task) null, true);
            ctx.getContentResolver().notifyChange (TasksContentProvider.BASE_URI, null, true);
        }
        return count;
    }

    public static BackupResult exportBackup (final Context ctx, final TaskDatabase db) {
        BackupResult backupRes;
        OutputStreamWriter out = null;
        TaskCursor tasks = null;
        File file = null;
        try {
            // Reads every row, including tasks marked deleted.
            tasks = new TaskCursor (db, TaskDatabase.rawQuery("SELECT * FROM T_TASK", new String[]{}));
            int count = tasks.getCount();
            // An empty table gives an error result with a null file, and nothing is written to
            // disk.
            if (count == 0) {
                backupRes = new BackupResult (0, 0, null, ctx.getText (R.string.NoTasksToExport));
            } else {
                backupDir.mkdirs();
                // Names have one-second resolution, so if the name is taken the loop sleeps 10 ms
                // and retries until the clock reaches a new second.
                do {
                    file = new File (backupDir, new SimpleDateFormat ("yyyyMMdd_HHmmss", Locale.getDefault()).format (new Date()) + ".xml.gz");
                    try {
                        Thread.sleep (10);
                    } catch (InterruptedException e) {
                        /* ignore */
                    }
                } while (file.exists());

                out = new OutputStreamWriter (new GZIPOutputStream (new FileOutputStream (file)), "UTF-8");
                final XStream serializer = createSerializer();
                final List<Task> allTasks = tasks.readAllTasks(false);
                final HierarchicalStreamWriter xmlWriter = new DomDriver().createWriter (out);
                try {
                    serializer.marshal (allTasks, xmlWriter);
                } finally {
                    // Closed even if marshalling throws; closing out in the finally block below
                    // finishes the gzip stream.
                    xmlWriter.close();
                }
                // On success, total and imported both equal the row count.
                backupRes = new BackupResult (count, count, file, null);
            }
        } catch (IOException e) {
            CrashReporter.saveReport (ctx, e);
            backupRes = new BackupResult (0, 0, file, e.getLocalizedMessage());
        } finally {
            IoUtils.closeQuietly (out);
            IoUtils.closeQuietly (tasks);
        }
        return backupRes;
    }

    private static XStream createSerializer() {
        final XStream serializer = new XStream (new DomDriver());
        // XStream's allow list admits only classes in the database package when reading.
        serializer.allowTypesByWildcard (new String[] {"com.solroria.taskstodo.database.*"});
        serializer.alias ("Category", Category.class);
        serializer.alias ("Task", Task.class);
        // Long id and String name and title fields are written as XML attributes instead of child
        // elements.
        serializer.useAttributeFor ("id", Long.class);
        serializer.useAttributeFor ("name", String.class);
        serializer.useAttributeFor ("title", String.class);
        // timeSpent and defaultCategory are left out of the XML in both directions.
        serializer.omitField (Task.class, "timeSpent");
        serializer.omitField (CategoryEntity.class, "defaultCategory");
        return serializer;
    }
}
