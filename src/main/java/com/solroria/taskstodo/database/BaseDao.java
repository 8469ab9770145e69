/*
 * Maps tasks, categories and task list views to the T_TASK, T_CATEGORY and T_TASKLISTVIEW tables.
 * Each update method builds ContentValues from the item and passes them to save, which stamps the
 * created and changed dates and then inserts or updates. After a successful task save, the task's
 * row in T_FULLTEXT_TASK is rebuilt, and deleting a task removes that row first. Query methods
 * return cursor wrappers that the caller must close, while the find methods close their own
 * cursor.
 */
package com.solroria.taskstodo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solroria.util.IdUtils;
import com.solroria.util.StringUtils;

import java.util.Date;

/**
 * Reads and writes tasks, categories and task list views. Saving an item without an id inserts a
 * row and gives the item the new id; saving one with an id updates its row.
 */
public abstract class BaseDao extends DatabaseHelper {

    protected BaseDao(Context context) {
        super(context);
    }

    /** Runs a query on the shared database. */
    public static Cursor rawQuery(String sql, String[] args) {
        return sharedDatabase().rawQuery(sql, args);
    }

    public static int queryCount(String sql, String[] args) {
        // When the query yields no value, the count is 0 instead of null.
        final Integer count = queryInt(sql, args);
        return count == null ? 0 : count;
    }

    /**
     * An item counts as stored once it has an id, whether that id came from an insert or was set
     * directly.
     */
    public static boolean isPersisted(BaseItem<?> item) {
        return item != null && item.getId() != null;
    }

    private static Long millis(Date date) {
        return date == null ? null : date.getTime();
    }

    /**
     * Turns a value into a single bind argument; for example, id 42 becomes {"42"}.
     */
    private static String[] arg(Object value) {
        return new String[] {"" + value};
    }

    /** Inserts the row when the id is null (and sets the new id), else updates it. */
    private boolean save(String table, BaseItem<?> item, ContentValues values) {
        // A single timestamp is used for both dates, so a brand-new item gets identical A_CREATED
        // and A_CHANGED values.
        final Date now = new Date();
        // A save made by the user is a change the sync sends; the sync's own writes keep their dates.
        if (TaskDatabase.isSyncToNetChangeForThisThread())
            item.setChanged(now);
        // Missing dates are filled only in the row, not in the item. For example, a new item saved
        // at time T stores T in both columns while its getCreated still returns null.
        values.put("A_CREATED", millis(item.getCreated() == null ? now : item.getCreated()));
        values.put("A_CHANGED", millis(item.getChanged() == null ? now : item.getChanged()));
        final SQLiteDatabase db = getWritableDatabase();
        if (item.getId() == null) {
            final long id = db.insert(table, null, values);
            // insert returns -1 on failure; the item then keeps its null id, and the caller sees
            // false.
            if (id == -1)
                return false;
            item.setId(id);
            return true;
        }
        // True only when exactly one row matched the id. An id with no row returns false and is
        // not inserted.
        return db.update(table, values, "_id = ?", arg(item.getId())) == 1;
    }

    // --- tasks

    private static ContentValues taskValues(Task task) {
        // Date fields are stored as epoch milliseconds, and a null date stays NULL in the column.
        final ContentValues v = new ContentValues();
        v.put("A_TITLE", task.getTitle());
        v.put("A_CATEGORY", task.getCategoryId());
        v.put("A_PRIO", task.priority);
        v.put("A_TASKSTATE", task.getTaskState());
        v.put("A_NOTE", task.getNote());
        v.put("A_DUE", millis(task.getDue()));
        v.put("A_DUEWHOLEDAY", task.getDueWholeDay());
        v.put("A_REPETITION", task.getRepetition());
        v.put("A_ALARM", task.getAlarm());
        v.put("A_ALARMNOTIFICATIONID", task.getAlarmNotificationId());
        v.put("A_COMPLETED", millis(task.getCompleted()));
        v.put("A_DELETED", millis(task.getDeleted()));
        v.put("A_PARENT", task.getParentId());
        v.put("A_TOODLEDOID", task.getToodledoId());
        v.put("A_TOODLEDOPARENT", task.getToodledoParent());
        v.put("A_TOODLEDOSYNCED", millis(task.getToodledoSynced()));
        v.put("A_TOODLEDODELETED", millis(task.getToodledoDeleted()));
        v.put("A_GTASKSID", task.getGTasksId());
        v.put("A_GTASKSPARENT", task.getGTasksParent());
        v.put("A_GTASKSPOSITION", task.getGTasksPosition());
        v.put("A_GTASKSHIDDEN", task.getGTasksHidden());
        v.put("A_GTASKSSYNCED", millis(task.getGTasksSynced()));
        v.put("A_GTASKSDELETED", millis(task.getGTasksDeleted()));
        return v;
    }

    /** Keeps the task's full-text search row in step with the task; a task marked deleted has none. */
    private void indexTask(Task task) {
        final SQLiteDatabase db = getWritableDatabase();
        // Removing the old row first ensures that an edited task has only one search row and that
        // a task marked deleted has none.
        db.delete("T_FULLTEXT_TASK", "docid = ?", arg(task.getId()));
        if (task.getDeleted() != null)
            return;
        final Long categoryId = task.getCategoryId();
        // The category's name is indexed with the task so that a search for the category name
        // finds its tasks. The title, note and category name are normalized the same way.
        db.execSQL("INSERT INTO T_FULLTEXT_TASK (docid, title, note, category) VALUES (?, ?, ?, ?)",
                new Object[] {task.getId(), StringUtils.normalizeForSearch(task.getTitle()),
                        StringUtils.normalizeForSearch(task.getNote()),
                        categoryId == null ? null : StringUtils.normalizeForSearch(
                                queryString("SELECT A_NAME FROM T_CATEGORY WHERE _id = ?", "" + categoryId))});
    }

    public boolean updateTask(Context context, Task task) {
        // The index is built only after a successful save, because a newly inserted task gets its
        // id, used as docid, only in save.
        final boolean saved = save("T_TASK", task, taskValues(task));
        if (saved)
            indexTask(task);
        return saved;
    }

    /** Stores a task from a backup; its alarm gets a new notification id. */
    public boolean importTask(Context context, Task task) {
        task.setAlarmNotificationId(null);
        // Saved like any other task: an import without an id inserts a row, and one with an id
        // updates it.
        return updateTask(context, task);
    }

    public int deleteRecord(Task task) {
        // The search row is removed before the task row. The return value counts only the deleted
        // T_TASK rows, which is 0 or 1.
        getWritableDatabase().delete("T_FULLTEXT_TASK", "docid = ?", arg(task.getId()));
        return getWritableDatabase().delete("T_TASK", "_id = ?", arg(task.getId()));
    }

    private TaskCursor tasks(String where, String... args) {
        // The where clause is appended as text, and values are passed as bind arguments. The
        // caller must close the returned cursor.
        return new TaskCursor(this, getWritableDatabase().rawQuery("SELECT * FROM T_TASK" + where, args));
    }

    public Task findTask(Long id) {
        if (id == null)
            return null;
        final TaskCursor cursor = tasks(" WHERE _id = ?", "" + id);
        try {
            return cursor.readFirstTask();
        } finally {
            cursor.close();
        }
    }


    public TaskCursor queryAllTasks() {
        return tasks("");
    }

    public TaskCursor queryTasksByAlarmNotificationId(long alarmNotificationId) {
        return tasks(" WHERE A_ALARMNOTIFICATIONID = ?", "" + alarmNotificationId);
    }

    public TaskCursor queryTasksByGTasksId(String gTasksId) {
        return tasks(" WHERE A_GTASKSID = ?", gTasksId);
    }

    /** The tasks in the given state that are not deleted. */
    public TaskCursor queryTasksByState(int state) {
        // Rows with a deletion date are excluded, whatever their state.
        return tasks(" WHERE A_TASKSTATE = ? AND A_DELETED IS NULL", "" + state);
    }

    public TaskCursor queryByToodledoId(Long toodledoId) {
        return tasks(" WHERE A_TOODLEDOID = ?", "" + toodledoId);
    }

    // --- categories

    public boolean updateCategory(Context context, Category category) {
        final ContentValues v = new ContentValues();
        v.put("A_NAME", category.getName());
        v.put("A_DELETED", millis(category.getDeleted()));
        v.put("A_TOODLEDOID", category.getToodledoId());
        v.put("A_TOODLEDODELETED", millis(category.getToodledoDeleted()));
        v.put("A_GTASKSID", category.getGTasksId());
        v.put("A_GTASKSDELETED", millis(category.getGTasksDeleted()));
        // Stored as 1 or 0, which queryDefaultCategory matches with A_DEFAULTCATEGORY = 1.
        v.put("A_DEFAULTCATEGORY", category.isDefaultCategory() ? 1 : 0);
        return save("T_CATEGORY", category, v);
    }

    public int deleteRecord(Category category) {
        // Only the category row is removed; tasks keep their A_CATEGORY value.
        return getWritableDatabase().delete("T_CATEGORY", "_id = ?", arg(category.getId()));
    }

    private CategoryCursor categories(String where, String... args) {
        return new CategoryCursor(this, getWritableDatabase().rawQuery("SELECT * FROM T_CATEGORY" + where, args));
    }

    /** All categories, the deleted ones included. */
    public CategoryCursor queryAllCategories() {
        return categories("");
    }

    /** The categories that are not deleted, by name. */
    public CategoryCursor queryCategories() {
        // Categories with a deletion date are left out, and the rest are sorted by name.
        return categories(" WHERE A_DELETED IS NULL ORDER BY A_NAME");
    }

    public CategoryCursor findCategoryByToodledoId(Long toodledoId) {
        return categories(" WHERE A_TOODLEDOID = ?", "" + toodledoId);
    }

    public CategoryCursor findCategoryByListId(String gTasksId) {
        return categories(" WHERE A_GTASKSID = ?", gTasksId);
    }

    public CategoryCursor queryCategoryByName(String name) {
        return categories(" WHERE A_NAME = ?", name);
    }

    /** The default category, when it is not deleted. */
    public CategoryCursor queryDefaultCategory() {
        // A cursor is returned, so the caller has to handle zero or several matching rows.
        return categories(" WHERE A_DEFAULTCATEGORY = 1 AND A_DELETED IS NULL");
    }

    // --- task list views

    public boolean updateTaskList(Context context, TaskList taskList) {
        final ContentValues v = new ContentValues();
        v.put("A_PREDEFINEDINDEX", taskList.getPredefinedIndex());
        v.put("A_ORDER", taskList.getOrder());
        v.put("A_NAME", taskList.getName());
        v.put("A_NAMERESOURCE", taskList.getNameResId());
        v.put("A_VISIBLE", taskList.isVisible());
        v.put("A_ICON", taskList.getIcon());
        v.put("A_BACKGROUND", taskList.getBackground());
        v.put("A_FILTER_SHOWALLTASKS", taskList.isShowAllTasks());
        v.put("A_FILTER_DUEDATE_NONE", taskList.isDueNone());
        v.put("A_FILTER_DUEDATE_OVERDUE", taskList.isDueOverdue());
        v.put("A_FILTER_DUEDATE_DUE", taskList.isDueDue());
        v.put("A_FILTER_DUEDATE_FUTURESHOW", taskList.isDueFutureShow());
        v.put("A_FILTER_DUEDATE_FUTUREALL", taskList.isDueFutureAll());
        v.put("A_FILTER_DUEDATE_FUTURECOUNT", taskList.getFutureDueCount());
        v.put("A_FILTER_DUEDATE_FUTUREUNIT", taskList.getFutureDueUnit());
        v.put("A_FILTER_TASKSTATE_NOTSTARTED", taskList.isNotStarted());
        v.put("A_FILTER_TASKSTATE_STARTED", taskList.isStarted());
        v.put("A_FILTER_TASKSTATE_WAITING", taskList.isWaiting());
        v.put("A_FILTER_TASKSTATE_DONE", taskList.isDoneFilter());
        v.put("A_FILTER_CATEGORY_SHOWALL", taskList.isCategoryShowAll());
        v.put("A_FILTER_CATEGORY_SHOWWITHOUTCATEGORY", taskList.isShowWithoutCategory());
        v.put("A_FILTER_CATEGORY_DISPLAYEDCATEGORIES", taskList.getDisplayedCategoryIds());
        v.put("A_SORT_CRITERIA1", taskList.getSortCriteria1());
        v.put("A_SORT_CRITERIA2", taskList.getSortCriteria2());
        v.put("A_SORT_CRITERIA3", taskList.getSortCriteria3());
        return save("T_TASKLISTVIEW", taskList, v);
    }

    public int deleteRecord(TaskList taskList) {
        return getWritableDatabase().delete("T_TASKLISTVIEW", "_id = ?", arg(taskList.getId()));
    }

    public TaskList findTaskList(Long id) {
        if (id == null)
            return null;
        final TaskListCursor cursor = new TaskListCursor(this,
                getWritableDatabase().rawQuery("SELECT * FROM T_TASKLISTVIEW WHERE _id = ?", arg(id)));
        try {
            // The cursor is closed in finally after the first row is read, whether or not reading
            // succeeds.
            return cursor.readFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Boxes the primitive id and delegates, so this overload never takes the null branch.
     */
    public TaskList findTaskList(long id) { return findTaskList(Long.valueOf(id)); }

    /** True when the view is stored under the same name, so its name resource still applies. */
    public boolean isUnchanged(TaskList taskList) {
        final TaskList stored = findTaskList(taskList.getId());
        // False when no row with this id exists; otherwise the stored name and the current name
        // are compared.
        return stored != null && IdUtils.areEqual(stored.getName(), taskList.getName());
    }
}
