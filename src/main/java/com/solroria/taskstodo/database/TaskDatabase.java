/*
 * Reads and writes tasks, categories and task lists on top of BaseDao, adding side effects to each
 * write: alarms are scheduled or cancelled, ChangeNotifier is told, and a content-provider URI is
 * notified. Two per-thread flags decide whether ChangeNotifier is told and whether the content
 * notification asks for a network sync. syncAlarms and deleteDoneTasks clear a flag, then notify
 * once and restore it in a finally block. Predefined list filters are SQL fragments whose time
 * placeholders callers replace with millisecond values before querying. getInstance creates a new
 * instance on each call, and each instance holds the application context.
 */
package com.solroria.taskstodo.database;

import android.content.Context;
import android.text.format.Time;

import com.solroria.taskstodo.ChangeNotifier;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.alarm.TaskAlarm;
import com.solroria.taskstodo.preferences.DefaultPreferences;
import com.solroria.taskstodo.sync.SyncProvider;
import com.solroria.util.IoUtils;
import com.solroria.util.Logger;
import com.solroria.util.TimeUtils;
import com.solroria.widget.repetition.CountRepetition;
import com.solroria.widget.repetition.Repetition;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public final class TaskDatabase extends BaseDao {

    public static final String[] columnNames = {
            "_id",
            "A_TITLE",
            "A_CATEGORY",
            "A_PRIO",
            "A_TASKSTATE",
            "A_NOTE",
            "A_DUE",
            "A_DUEWHOLEDAY",
            "A_REPETITION",
            "A_ALARM",
            "A_ALARMNOTIFICATIONID",
            "A_COMPLETED",
            "A_DELETED",
            "A_PARENT",
            "A_TOODLEDOID",
            "A_TOODLEDOPARENT",
            "A_TOODLEDOSYNCED",
            "A_TOODLEDODELETED",
            "A_GTASKSID",
            "A_GTASKSPARENT",
            "A_GTASKSPOSITION",
            "A_GTASKSHIDDEN",
            "A_GTASKSSYNCED",
            "A_GTASKSDELETED",
            "A_CREATED",
            "A_CHANGED"
    };
    // _END_OF_TODAY_ and _END_OF_YESTERDAY_ are placeholders that get replaced by millis before querying
    public static final String notDoneFilter = "((T_TASK.A_DELETED is null ) and (A_TASKSTATE is null or A_TASKSTATE <> "
            + TaskState.DONE.ordinal() + "))";
    /**
     * A null A_DUE never satisfies the due comparisons in the filters below, so tasks without a
     * due date show up here and not in the due-based lists.
     */
    public static final String noDueDateFilter = "((T_TASK.A_DELETED is null ) and  ((A_TASKSTATE is null or A_TASKSTATE <> '"
            + TaskState.DONE.ordinal() + "') and (A_DUE is null)))";
    /**
     * Due up to the end of today with no lower bound, so overdue tasks are included. overdueFilter
     * keeps only tasks due by the last millisecond of yesterday, and todayFilter keeps only those
     * in between. Example: a task due yesterday matches this filter and overdueFilter but not
     * todayFilter.
     */
    public static final String dueTodayFilter = "((T_TASK.A_DELETED is null ) and  ((A_TASKSTATE is null or A_TASKSTATE <> '"
            + TaskState.DONE.ordinal() + "') and (A_DUE <= _END_OF_TODAY_)))";
    public static final String overdueFilter = "((T_TASK.A_DELETED is null ) and  ((A_TASKSTATE is null or A_TASKSTATE <> '"
            + TaskState.DONE.ordinal() + "') and (A_DUE <= _END_OF_YESTERDAY_)))";
    public static final String todayFilter = "((T_TASK.A_DELETED is null ) and  ((A_TASKSTATE is null or A_TASKSTATE <> '"
            + TaskState.DONE.ordinal() + "') and (A_DUE <= _END_OF_TODAY_) and (A_DUE > _END_OF_YESTERDAY_)))";
    /**
     * Selects done tasks by completion time, not due time, in the window after the end of
     * yesterday up to the end of today.
     */
    public static final String doneTodayFilter = "((T_TASK.A_DELETED is null ) and  ((A_TASKSTATE = '" + TaskState.DONE.ordinal()
            + "') and (A_COMPLETED <= _END_OF_TODAY_) and (A_COMPLETED > _END_OF_YESTERDAY_)))";
    public static final String futureFilter = "((T_TASK.A_DELETED is null ) and  ((A_TASKSTATE is null or A_TASKSTATE <> '"
            + TaskState.DONE.ordinal() + "') and (A_DUE > _END_OF_TODAY_)))";
    /**
     * A null state counts as not started.
     */
    public static final String todoFilter = "((T_TASK.A_DELETED is null ) and (A_TASKSTATE is null or A_TASKSTATE = '"
            + TaskState.TODO.ordinal() + "'))";
    public static final String startedFilter = "((T_TASK.A_DELETED is null ) and A_TASKSTATE = '" + TaskState.STARTED.ordinal() + "')";
    public static final String waitingFilter = "((T_TASK.A_DELETED is null ) and A_TASKSTATE = '" + TaskState.WAITING.ordinal() + "')";
    public static final String doneFilter = "((T_TASK.A_DELETED is null ) and A_TASKSTATE = '" + TaskState.DONE.ordinal() + "')";
    // Same order as predefinedListNameIds
    private static final String[] predefinedWhereConditions = new String[]{
            "(T_TASK.A_DELETED is null )",
            overdueFilter,
            dueTodayFilter,
            todayFilter,
            doneTodayFilter,
            futureFilter,
            notDoneFilter,
            noDueDateFilter,
            todoFilter,
            startedFilter,
            waitingFilter,
            doneFilter
    };
    /**
     * Index i names the list whose condition is predefinedWhereConditions[i]. Both arrays hold 12
     * entries, so an entry added to one needs a matching one at the same position in the other.
     */
    public static final int[] predefinedListNameIds = new int[]{
            R.string.PredefinedTaskListNames_All,
            R.string.PredefinedTaskListNames_Overdue,
            R.string.PredefinedTaskListNames_Due,
            R.string.PredefinedTaskListNames_Today,
            R.string.PredefinedTaskListNames_DoneToday,
            R.string.PredefinedTaskListNames_Future,
            R.string.PredefinedTaskListNames_Open,
            R.string.PredefinedTaskListNames_OpenNoDueDate,
            R.string.PredefinedTaskListNames_NotStarted,
            R.string.PredefinedTaskListNames_Started,
            R.string.PredefinedTaskListNames_Waiting,
            R.string.PredefinedTaskListNames_Completed,
    };
    /**
     * Valid indices for getWhereClause run from 0 to this count minus 1.
     */
    public static final int predefinedWhereConditionCount = predefinedWhereConditions.length;

    /**
     * Per-thread flag passed to ChangeNotifier on writes; it is true for each new thread. A thread
     * that sets it to false must set it back, as syncAlarms and deleteDoneTasks do in their
     * finally blocks, because the value stays with the thread.
     */
    private static final ThreadLocal<Boolean> notifyActive = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return true;
        }
    };
    /**
     * Per-thread flag passed as the syncToNetwork argument of ContentResolver.notifyChange, so
     * writes on a thread that cleared it don't request a network sync.
     */
    private static final ThreadLocal<Boolean> syncToNet = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return true;
        }
    };
    /**
     * Application context of the given context, used for content notifications and the
     * sync-support check; null when the instance was built with null.
     */
    private final Context context;

    private TaskDatabase(Context context) {
        super(context);
        this.context = (context == null) ? null : context.getApplicationContext();
    }

    /**
     * Returns a new instance on every call; takeAlarmForNotification and syncAlarms close theirs
     * in a finally block.
     */
    public static TaskDatabase getInstance(Context context) {
        return new TaskDatabase(context);
    }

    public final static class TaskCounts {
        public final int allCount;
        public final int openCount;
        public final int dueTodayCount;
        public final int noDueDateCount;
        public final int categoryCount;

        public TaskCounts(int allCount, int openCount, int dueTodayCount, int noDueDateCount, int categoryCount) {
            this.allCount = allCount;
            this.openCount = openCount;
            this.dueTodayCount = dueTodayCount;
            this.noDueDateCount = noDueDateCount;
            this.categoryCount = categoryCount;
        }
    }

    /**
     * Only prefixes the condition with WHERE, so callers must replace _END_OF_TODAY_ and
     * _END_OF_YESTERDAY_ themselves. An index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getWhereClause(int predefinedWhereIndex) {
        return " WHERE " + predefinedWhereConditions[predefinedWhereIndex];
    }

    /**
     * Runs five separate count queries, none with bound arguments, so the counts can come from
     * slightly different moments.
     */
    public static TaskDatabase.TaskCounts getCounts() {
        long endOfToday = TimeUtils.getEndOfToday();
        long endOfYesterday = TimeUtils.getLastMillisOfYesterday();

        int allCount = queryCount("Select count(*) from T_TASK where (T_TASK.A_DELETED is null )", new String[0]);
        int openCount = queryCount("Select count(*) from T_TASK where " + TaskDatabase.notDoneFilter, new String[0]);

        // The placeholders are replaced by the boundaries as plain decimal text, so the query
        // receives literal numbers.
        int dueTodayCount = queryCount("Select count(*) from T_TASK where " + TaskDatabase.dueTodayFilter
                .replace("_END_OF_TODAY_", "" + endOfToday)
                .replace("_END_OF_YESTERDAY_", "" + endOfYesterday), new String[0]);

        // Counts every non-deleted task without a due date, done ones included, so it can be
        // larger than a count through noDueDateFilter, which leaves done tasks out.
        int noDueDateCount = queryCount("Select count(*) from T_TASK where ((T_TASK.A_DELETED is null ) and A_DUE is null)", new String[0]);

        int categoryCount = queryCount("Select count(*) from T_CATEGORY where (T_CATEGORY.A_DELETED is null )", new String[0]);

        return new TaskDatabase.TaskCounts(allCount, openCount, dueTodayCount, noDueDateCount, categoryCount);
    }

    public static void setNotifyActive(boolean activateNotifyChangeForThisThread) {
        notifyActive.set(activateNotifyChangeForThisThread);
    }

    private static boolean isActivateNotifyChangeForThisThread() {
        return notifyActive.get();
    }

    public static void setSyncToNet(boolean sync) {
        syncToNet.set(sync);
    }

    static boolean isSyncToNetChangeForThisThread() {
        return syncToNet.get();
    }

    /**
     * Saves a task. A repeating task that is done is stored as a done copy and
     * moved to its next due date.
     *
     * @param context the context
     * @param task    the task to update
     * @return true if successful
     */
    @Override
    public boolean updateTask(Context context, Task task) {
        // Starts true and is and-ed with each save, so one failed save makes the result false
        // while the later steps still run.
        boolean success = true;
        // Take over sync attributes of the stored task that the given task lacks
        if (task.getId() != null) {
            // Reads the stored copy so that a task lacking the sync timestamps doesn't replace the
            // stored ones with null.
            Task existingTask = findTask(task.getId());
            if (existingTask != null) {
                if (task.getToodledoSynced() == null && existingTask.getToodledoSynced() != null)
                    task.setToodledoSynced(existingTask.getToodledoSynced());
                if (task.getGTasksSynced() == null && existingTask.getGTasksSynced() != null)
                    task.setGTasksSynced(existingTask.getGTasksSynced());
            }
        }
        // A finished repeating task is split in two. A copy keeps the done state as a separate
        // record without repetition. The task itself moves to its next due date in the default
        // state, so the repetition continues in the same record.
        if ((task.isRepeating())
                && (task.getState().equals(TaskState.DONE))) {
            Task nextTask = task.copy();
            // Clearing the ids and the repetition makes the copy a separate task that won't
            // repeat. It is saved, its alarm is scheduled, and it is saved again.
            nextTask.clearIds();
            nextTask.setRepetition(null);
            success &= super.updateTask(context, nextTask);
            TaskAlarm nextTaskAlarm = TaskAlarm.parseFrom(nextTask);
            nextTaskAlarm.schedule(context);
            success &= super.updateTask(context, nextTask);
            // Due and completion times are both normalized to all-day values before the repetition
            // computes the next date from them; either one is null when the task lacks that date.
            Repetition repetition = CountRepetition.parse(task.getRepetition());
            Date dueDate = task.getDue();
            Time due;
            if (dueDate == null) {
                due = null;
            } else {
                due = new Time();
                due.set(dueDate.getTime());
                TimeUtils.normalizeAllDay(due);
            }
            Date startDate = task.getCompleted();
            Time start;
            if (startDate == null) {
                start = null;
            } else {
                start = new Time();
                start.set(startDate.getTime());
                TimeUtils.normalizeAllDay(start);
            }
            Time nextDueTime = repetition.nextDate(due, start);
            // A null next date leaves the task without a due date.
            task.setDue((nextDueTime == null) ? null : new Date(TimeUtils.toMillisAllDay(nextDueTime)));
            // Drops the notification id carried over from the finished occurrence.
            task.setAlarmNotificationId(null);
            // The state goes back to the default task state from preferences, set through
            // TaskNotifier.
            TaskNotifier.changeState(context, task, TaskState.fromValue(DefaultPreferences.getDefaultTaskState(null)));
            task.setChanged(new Date());
        }
        // A task without an id is saved once before its alarm is scheduled and once more after. A
        // task with an id is saved only after scheduling.
        if (task.getId() == null)
            success &= super.updateTask(context, task);
        TaskAlarm taskAlarm = TaskAlarm.parseFrom(task);
        taskAlarm.schedule(context);
        success &= super.updateTask(context, task);
        // Whether ChangeNotifier is told and whether a sync is requested both follow the calling
        // thread's flags.
        ChangeNotifier.notifyChanged(context, task, isActivateNotifyChangeForThisThread());
        this.context.getContentResolver().notifyChange(TasksContentProvider.TASKS_URI, null, isSyncToNetChangeForThisThread());
        return success;
    }

    @Override
    public boolean updateCategory(Context context, Category category) {
        // After the save, every other row loses its default flag, so at most one category stays
        // default.
        boolean success = super.updateCategory(context, category);
        if (category.isDefaultCategory()) {
            execSql("UPDATE T_CATEGORY SET A_DEFAULTCATEGORY = 0 WHERE _id <> ?", category.getId());
        }
        ChangeNotifier.notifyChanged(context, category, isActivateNotifyChangeForThisThread());
        this.context.getContentResolver().notifyChange(TasksContentProvider.CATEGORIES_URI, null, isSyncToNetChangeForThisThread());
        return success;
    }

    @Override
    public boolean updateTaskList(Context context, TaskList taskList) {
        // A list without an order goes after the highest existing one; for example, with orders 0
        // to 3 the new list gets 4.
        if (taskList.getOrder() == null) {
            taskList.setOrder(queryInt("Select max(A_ORDER) from T_TASKLISTVIEW", new String[0]) + 1);
        }
        boolean success = super.updateTaskList(context, taskList);
        ChangeNotifier.notifyChanged(context, taskList, isActivateNotifyChangeForThisThread());
        // Task-list changes never request a network sync, whatever the thread's flag says.
        this.context.getContentResolver().notifyChange(TasksContentProvider.TASKLISTVIEWS_URI, null, false);
        return success;
    }

    /**
     * Moves the list at sourcePosition to targetPosition and shifts the lists in between by one to
     * fill the gap. Example: source 1 and target 4 turn orders 1,2,3,4 into 4,1,2,3; source 4 and
     * target 1 turn them into 2,3,4,1. Orders outside the range are left as they are.
     */
    public void reorderTaskLists(Context context, int sourcePosition, int targetPosition) {
        execSql("Update T_TASKLISTVIEW set A_ORDER = case A_ORDER when " + sourcePosition + " then " + targetPosition + " else A_ORDER + " + ((sourcePosition > targetPosition) ? "1" : "-1") + " end where A_ORDER between " + Math.min(sourcePosition, targetPosition) + " and " + Math.max(sourcePosition, targetPosition));
        ChangeNotifier.notifyChanged(context, (TaskList) null, isActivateNotifyChangeForThisThread());
        this.context.getContentResolver().notifyChange(TasksContentProvider.TASKLISTVIEWS_URI, null, false);
    }

    /**
     * Runs on the writable database of the shared dbHelper; the parameters bind to the ? marks in
     * order.
     */
    public static void execSql(String sql, Object... parameter) {
        dbHelper.getWritableDatabase().execSQL(sql, parameter);
    }

    /**
     * Finds the task whose alarm notification has this id, schedules its alarm again, saves the
     * task and returns the alarm. No match gives null, and more than one match throws
     * IllegalStateException. The cursor and the database are closed in the finally block on every
     * path, the early returns included.
     */
    public static TaskAlarm takeAlarmForNotification(Context context, long notificationId) {
        TaskAlarm taskAlarm = null;
        TaskCursor taskCursor = null;
        TaskDatabase db = null;
        try {
            db = TaskDatabase.getInstance(context);
            taskCursor = db.queryTasksByAlarmNotificationId(notificationId);
            if (taskCursor.getCount() > 1) {
                throw new IllegalStateException("Found " + taskCursor.getCount() + " tasks for alarmNotificationId " + notificationId);
            }
            if (taskCursor.isEmpty())
                return null;
            Task task = taskCursor.readTaskAt(0);
            if (task == null)
                return null;
            taskAlarm = TaskAlarm.parseFrom(task);
            if (taskAlarm != null)
                taskAlarm.schedule(context);
            // The save goes through updateTask, so a done repeating task is also advanced and the
            // usual notifications are sent.
            db.updateTask(context, task);
        } finally {
            IoUtils.closeQuietly(taskCursor);
            IoUtils.closeQuietly(db);
        }
        return taskAlarm;
    }

    public static void syncAlarms(Context context) {
        TaskCursor taskCursor = null;
        TaskDatabase db = null;
        try {
            db = TaskDatabase.getInstance(context);
            // ChangeNotifier updates are off for this thread while the loop saves the tasks; one
            // combined notification follows in the finally block.
            setNotifyActive(false);
            // Rescheduling is no change of the user's, so the tasks keep their changed dates.
            setSyncToNet(false);
            taskCursor = db.queryAllTasks();
            for (Task task : taskCursor) {
                // Tasks without an alarm are always saved; tasks with one are saved only when
                // schedule returns true.
                if (task.getAlarm() == null)
                    db.updateTask(context, task);
                else {
                    TaskAlarm taskAlarm = TaskAlarm.parseFrom(task);
                    if (taskAlarm.schedule(context))
                        db.updateTask(context, task);
                }
            }
        } finally {
            IoUtils.closeQuietly(taskCursor);
            // Both flags are restored for this thread even if the loop threw; the closing
            // notifications pass true directly.
            setSyncToNet(true);
            if (db != null) {
                try {
                    setNotifyActive(true);
                    ChangeNotifier.notifyChanged(context, (Task) null, true);
                    context.getContentResolver().notifyChange(TasksContentProvider.TASKS_URI, null, true);
                } catch (Exception ex) {
                    Logger.error(ex);
                }
            }
            IoUtils.closeQuietly(db);
        }
    }

    public Task findByGoogleTasksId(String googleTasksId) {
        // Returns null when no task has this id and throws IllegalStateException when more than
        // one does.
        List<Task> results = queryTasksByGTasksId(googleTasksId).readAllTasks(true);
        if (results.isEmpty()) {
            return null;
        } else {
            if (results.size() != 1) {
                throw new IllegalStateException("Found " + results.size() + " tasks with Google Tasks id " + googleTasksId);
            }
            return results.get(0);
        }
    }

    /**
     * Reads all categories (readAll closes the cursor), drops the deleted ones and sorts the rest
     * by name with the locale's Collator. When asked, it puts a name-only no-category entry first.
     */
    public Category[] getCategories(Context context, boolean inclNoCategory) {
        CategoryCursor categoryCursor = queryAllCategories();
        List<Category> categories = categoryCursor.readAll();

        // Deleted entries are collected first and removed afterwards, because removing them inside
        // the for-each loop would throw ConcurrentModificationException.
        List<Category> deletedCategories = new ArrayList<Category>();
        for (Category category : categories) {
            if (category.isDeleted()) {
                deletedCategories.add(category);
            }
        }
        categories.removeAll(deletedCategories);

        Collections.sort(categories, new Comparator<Category>() {
            private final Collator collator = Collator.getInstance();

            @Override
            public int compare(Category p1, Category p2) {
                return collator.compare(p1.getName(), p2.getName());
            }
        });
        if (inclNoCategory) {
            categories.add(0, new Category(context.getString(R.string.CategoryButton_NoCategory)));
        }
        return categories.toArray(new Category[]{});
    }

    /**
     * True only when the category is deleted locally and each sync service either never had an id
     * for it or has a deletion time. Example: a deleted category with a Toodledo id but no
     * Toodledo deletion time gives false.
     */
    private boolean notOnServer(Category category) {
        return ((category.getToodledoId() == null) || (category.getToodledoDeleted() != null))
                && ((category.getGTasksId() == null) || (category.getGTasksDeleted() != null))
                && (category.getDeleted() != null);
    }

    public static enum SyncTarget {
        TasksToDo,
        Toodledo,
        GTasks
    }

    /**
     * In the Toodledo and GTasks cases, clearing that service's id makes notOnServer count the
     * service as no longer holding the category.
     */
    public int deleteCategory(Category category, SyncTarget syncTarget) {
        int result = 1;
        Date now = new Date();
        switch (syncTarget) {
            case TasksToDo:
                category.setDeleted(now);
                break;
            case Toodledo:
                category.setDeleted(now);
                category.setToodledoDeleted(now);
                category.setToodledoId(null);
                break;
            case GTasks:
                category.setDeleted(now);
                category.setGTasksDeleted(now);
                category.setGTasksId(null);
                break;
        }
        // The row is removed outright when no service still holds the category or sync isn't
        // supported; otherwise it is only saved with its deletion times.
        boolean reallyDelete = (notOnServer(category) || !(SyncProvider.getInstance().isSyncSupported(context)));
        if (reallyDelete) {
            // Before the row is removed, its tasks are moved to no category and marked changed, so
            // no task refers to the removed category.
            execSql("UPDATE T_TASK SET A_CHANGED = ?, A_CATEGORY = NULL  WHERE A_CATEGORY = ?",
                    System.currentTimeMillis(), category.getId());
            result = deleteRecord(category);
            Logger.info("Really deleted category " + category.getId() + " / " + category.getName());
        } else {
            // The soft delete saves through updateCategory, which sends its own notifications
            // before the ones below.
            if (!updateCategory(context, category)) {
                result = 0;
            }
        }
        ChangeNotifier.notifyChanged(context, category, isActivateNotifyChangeForThisThread());
        context.getContentResolver().notifyChange(TasksContentProvider.BASE_URI, null, isSyncToNetChangeForThisThread());
        return result;
    }


    /**
     * Same rule as for categories: true only when the task is deleted locally and each service
     * either never had it or has a deletion time.
     */
    private boolean notOnServer(Task task) {
        return ((task.getToodledoId() == null) || (task.getToodledoDeleted() != null))
                && ((task.getGTasksId() == null) || (task.getGTasksDeleted() != null))
                && (task.getDeleted() != null);
    }

    /**
     * Marks the task as deleted for the given target. The row itself is removed when the task
     * is not on any server or syncing is not supported, otherwise the task is only updated.
     *
     * @param task       the task to delete
     * @param syncTarget TasksToDo to delete locally, Toodledo to delete on Toodledo, GTasks to delete on Google Tasks
     * @return 1 if successful, else 0
     */
    public int deleteTask(Task task, SyncTarget syncTarget) {
        int result = 1;
        Date now = new Date();
        switch (syncTarget) {
            case TasksToDo:
                task.setDeleted(now);
                break;
            case Toodledo:
                task.setDeleted(now);
                task.setToodledoDeleted(now);
                task.setToodledoId(null);
                break;
            case GTasks:
                task.setDeleted(now);
                task.setGTasksDeleted(now);
                task.setGTasksId(null);
                break;
        }
        boolean reallyDelete = (notOnServer(task) || !(SyncProvider.getInstance().isSyncSupported(context)));
        // The alarm is cancelled on both paths, before the task is removed or saved.
        TaskAlarm.parseFrom(task).cancel(context);
        if (reallyDelete) {
            result = super.deleteRecord(task);
            Logger.info("Really deleted task " + task.getId() + " / " + task.getTitle());
        } else {
            // The soft delete saves through updateTask and so runs its alarm and notification
            // steps too.
            if (!updateTask(context, task)) {
                result = 0;
            }
        }
        ChangeNotifier.notifyChanged(context, task, isActivateNotifyChangeForThisThread());
        context.getContentResolver().notifyChange(TasksContentProvider.BASE_URI, null, isSyncToNetChangeForThisThread());
        return result;
    }

    /**
     * @param syncTarget TasksToDo to delete locally, Toodledo to delete on Toodledo, GTasks to delete on Google Tasks
     * @return number of deleted tasks
     */
    public int deleteDoneTasks(final SyncTarget syncTarget) {
        // Turns off ChangeNotifier updates for this thread while each done task is deleted, then
        // sends one notification and one sync-requesting content change in the finally block. The
        // content-resolver notifications inside deleteTask still run for each task. Returns how
        // many of the deleteTask calls returned 1.
        int result = 0;
        try {
            TaskDatabase.setNotifyActive(false);
            for (Task task : this.queryTasksByState(TaskState.DONE.ordinal()).readAllTasks(true)) {
                result += deleteTask(task, syncTarget);
            }
        } finally {
            TaskDatabase.setNotifyActive(true);
            ChangeNotifier.notifyChanged(context, (Task) null, true);
            context.getContentResolver().notifyChange(TasksContentProvider.BASE_URI, null, true);
        }
        return result;
    }

    /**
     * Deletes the list's row. The finally block, run whether or not the delete succeeded, turns
     * this thread's notifications back on and sends one notification without a sync request.
     */
    public int deleteTaskList(TaskList taskList) {
        try {
            return deleteRecord(taskList);
        } finally {
            TaskDatabase.setNotifyActive(true);
            ChangeNotifier.notifyChanged(context, (TaskList) null, true);
            context.getContentResolver().notifyChange(TasksContentProvider.TASKLISTVIEWS_URI, null, false);
        }
    }

}
