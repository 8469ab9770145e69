/*
 * Pushes local task changes to Google Tasks and pulls newer remote changes into the local
 * database. Three entry points each select tasks with a raw SQL query on T_TASK. Locally deleted
 * tasks with a remote id are deleted remotely and then locally, edited tasks are looked up
 * remotely and merged, and tasks without a remote id are inserted. mergeTask picks the direction
 * by comparing the local changed time with the remote updated time, writing either the remote task
 * or a rebuilt local row. Inserts store the returned remote id locally, counts go into the shared
 * sync result stats, and a category without a Google Tasks id raises RestartSyncException.
 */
package com.solroria.taskstodo.sync.gtasks.adapter;

import android.database.Cursor;

import com.solroria.taskstodo.alarm.TaskAlarm;
import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskCursor;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.util.IdUtils;
import com.solroria.util.Logger;
import com.solroria.util.TimeUtils;
import com.google.api.client.http.HttpResponseException;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

/**
 * Merges changes from/to GTasks via the {@link GoogleTasksApi} api.
 */
public final class TaskSyncOps {
    /**
     * Ensures any tasks marked as deleted are removed from Google Tasks
     */
    static void removeDeletedTasks(GoogleTasksSyncContext ctx) throws HttpResponseException {

        Logger.info("Removing deleted tasks from Google Tasks");

        // Rows without a remote id never reached Google Tasks, so they need no remote deletion and
        // are not selected.
        final Cursor cursor = TaskDatabase.rawQuery(
                "Select * from T_TASK where A_DELETED is not null and A_GTASKSID is not null", null);
        List<Task> deletedTasks = new TaskCursor(ctx.taskDatabase, cursor).readAllTasks(true);

        Logger.debug("Found " + deletedTasks.size() + " deleted tasks");

        for (Task task : deletedTasks) {
            Logger.debug("Sending deletion request for task " + task.getId() + " / " + task.getTitle());
            // A false result means the task was already missing remotely; that case is only
            // logged, and the local deletion below still runs.
            if (!ctx.api.deleteTaskIfPresent(RemoteTaskFetcher.getRemoteListId(task), task.getGTasksId())) {
                Logger.warn("Ignoring errors while deleting task " + task.getTitle() + " from list " + RemoteTaskFetcher.getRemoteListId(task) + ". The task was not found on Google Tasks.");
            }
            // Runs after the remote call, so an HttpResponseException thrown there propagates and
            // skips this step for this task and all later ones.
            ctx.taskDatabase.deleteTask(task,TaskDatabase.SyncTarget.GTasks);
            Logger.debug("Deleted task " + task.getId() + " / " + task.getTitle() + ". The user deleted it locally.");
            ctx.syncResult.stats.numDeletes++;
        }
    }

    /**
     * Syncs local tasks that have been edited locally since last sync to Google
     * Tasks
     * 
     * @return always {@code false}
     * @throws RestartSyncException if the category of a task is not found exactly once
     */
    static boolean syncEditedTasks(GoogleTasksSyncContext ctx) throws RestartSyncException, HttpResponseException {

        Logger.info("Syncing locally edited tasks to Google Tasks");

        // Selects linked tasks changed after the last sync started that were never synced to
        // Google Tasks or changed since their last Google Tasks sync. The start time is bound as a
        // string parameter.
        final Cursor cursor = TaskDatabase.rawQuery(
                "Select * from T_TASK where A_GTASKSID is not null and A_CHANGED > ? and ( A_GTASKSSYNCED is null or A_CHANGED > A_GTASKSSYNCED)",
                new String[] { ctx.getStartOfLastSync() + "" });
        List<Task> editedTasks = new TaskCursor(ctx.taskDatabase, cursor).readAllTasks(true);

        Logger.debug("Found " + editedTasks.size() + " locally edited tasks");

        for (Task task : editedTasks) {

            // A task without a category is searched with a null list id. The list id in the
            // returned entry, not the local category, decides which category is passed to
            // mergeTask.
            GoogleTasksApi.TaskEntry remoteTask = ctx.api.findTask((task.getCategory() == null ? null : task.getCategory()
                    .getGTasksId()), task.getGTasksId());

            if (remoteTask != null) {

                // found task, update

                List<Category> catList = ctx.taskDatabase.findCategoryByListId(remoteTask.listId).readAll();
                // Zero or several local categories for that list id cannot be resolved to one, so
                // the whole sync is asked to restart.
                if (catList.size() != 1) {
                    throw new RestartSyncException(remoteTask.listId + " " + catList.size() + " times");
                }

                // mergeTask decides for this task whether the local or the remote side wins.
                mergeTask(ctx, remoteTask.task, catList.get(0), task);

            }
            else {
                Logger.error("Google Tasks found no task with id " + task.getGTasksId() + " (" + task.getTitle() + "). Recreating the task on Google Task.");

                // Google Tasks won't find a task with the remoteId so we need to
                // create it
                task.setGTasksId(null);
                // The stale remote id was cleared above; insertRemoteTask creates a new remote
                // task and stores its new id on the local row.
                insertRemoteTask(ctx, task);
            }
        }

        return false;
    }

    /**
     * Inserts locally created tasks on Google Tasks. We mark the tasks synced
     * by obtaining their Google Task ID and store it locally.
     * 
     * @throws RestartSyncException if a task's category has no Google Tasks id
     */
    static void syncNewTasks(GoogleTasksSyncContext ctx) throws RestartSyncException {

        Logger.info("Syncing new tasks to Google Tasks");

        // Locally deleted tasks are excluded, so a task created and deleted between syncs is never
        // sent.
        final Cursor cursor = TaskDatabase.rawQuery(
                "Select * from T_TASK where A_GTASKSID is null and A_DELETED is null ", null);
        List<Task> newTasks = new TaskCursor(ctx.taskDatabase, cursor).readAllTasks(true);

        Logger.info("Found " + newTasks.size() + " new tasks");

        // A category without a remote id throws out of this loop; tasks inserted before that
        // already have their new ids saved locally.
        for (Task task : newTasks) {

            insertRemoteTask(ctx, task);

        }
    }

    /**
     * Builds a remote task from the local fields and inserts it into the task's list, or the
     * default category's list when it has none. The returned id and category are then written back
     * to the local row. The local changed time becomes the remote updated time.
     */
    private static void insertRemoteTask(GoogleTasksSyncContext ctx, Task task)
            throws RestartSyncException {
        // Recreate
        com.google.api.services.tasks.model.Task remoteTask = new com.google.api.services.tasks.model.Task();

        remoteTask.setStatus(GTasksFieldConverter.stateToStatus(task));
        remoteTask.setUpdated(TimeUtils.formatRfc3339(task.getChanged().getTime()));
        remoteTask.setParent(task == null ? null : task.getGTasksParent());
        remoteTask.setTitle(task.getTitle());
        remoteTask.setDeleted(task.isDeleted());
        // A completed time is sent only for done tasks that have a completion date.
        remoteTask.setCompleted(task.isDone() && task.getCompleted() != null
                ? TimeUtils.formatRfc3339(task.getCompleted().getTime()) : null);
        // formatRfc3339 keeps only the calendar day in UTC, so the local time of day is not sent.
        remoteTask.setDue(GTasksFieldConverter.formatRfc3339(task.getDue()));
        remoteTask.setNotes(task.getNote());
        remoteTask.setPosition(task.getGTasksPosition());
        remoteTask.setHidden(task.getGTasksHidden());
        
        Category category = task.getCategory() == null ? ctx.getDefaultCategory() : task.getCategory();
        // requireGoogleTasksId repeats this null check and throws, so the insert never runs
        // against a category lacking a remote list.
        if (category.getGTasksId() == null) {
            requireGoogleTasksId(category);
        }

        // The local row is updated only after this call succeeds; an exception here leaves it as
        // it was.
        com.google.api.services.tasks.model.Task inserted = ctx.api.insertTask(category.getGTasksId(), remoteTask);

        task.setGTasksId(inserted.getId());
        // A task that had no category now belongs to the default category locally as well.
        task.setCategory(category);
        TaskAlarm.ensureId(task);
        task.applyAlarmDate();
        ctx.taskDatabase.updateTask(ctx.context, task);

        Logger.debug("Created task " + task.getId() + " / " + task.getTitle() + " on Google Tasks");
        ctx.syncResult.stats.numInserts++;

    }

    /**
     * @param category the category to check
     * @throws RestartSyncException if the category has no Google Tasks id
     */
    private static void requireGoogleTasksId(Category category) throws RestartSyncException {
        if (category.getGTasksId() == null) {
            throw new RestartSyncException(category.getName());
        }
    }

    /**
     * Merges differences between a remote and local task, updating the older side
     * 
     * @param remoteTask the task as reported by Google Tasks
     * @param remoteCat the local category of the remote task list
     * @param task the local task
     * @throws IllegalStateException if {@code remoteCat} is {@code null}
     * @throws RestartSyncException if the task's category has no Google Tasks id
     */
    static void mergeTask(GoogleTasksSyncContext ctx, com.google.api.services.tasks.model.Task remoteTask,
            Category remoteCat, Task task) throws RestartSyncException, HttpResponseException {

        if (remoteCat == null) {
            throw new IllegalStateException("remoteCat is null");
        }

        // True when the remote task has no updated time or the local changed time is not before
        // it. Example: local changed at 10:05 and remote updated at 10:00 gives true, so local
        // overwrites remote; local at 09:55 gives false, so remote overwrites local. Equal times
        // favour local.
        boolean fullUpdate = remoteTask.getUpdated() == null || !task.getChanged().before(TimeUtils.parseRfc3339ToDate(remoteTask.getUpdated()));

        if (fullUpdate) {
            // local is newer or same age: update remote from local

            com.google.api.services.tasks.model.Task modified = remoteTask == null ? new com.google.api.services.tasks.model.Task() : remoteTask.clone();

            modified.setStatus(GTasksFieldConverter.stateToStatus(task));
            modified.setUpdated(TimeUtils.formatRfc3339(task.getChanged().getTime()));
            modified.setTitle(task.getTitle());
            modified.setDeleted(task.isDeleted());
            // For tasks that are not done, the completed time is cleared remotely.
            modified.setCompleted(!task.isDone() ? null : task.getCompleted() == null ? null
                    : TimeUtils.formatRfc3339(task.getCompleted().getTime()));
            modified.setDue(GTasksFieldConverter.formatRfc3339(task.getDue()));
            modified.setNotes(task.getNote());
            
            Category category = task.getCategory() != null?task.getCategory():ctx.getDefaultCategory();
            if (category.getGTasksId() == null) {
                requireGoogleTasksId(category);
            }
            
            String remoteListId = category.getGTasksId();

            com.google.api.services.tasks.model.Task result = null;
            // When the list the task was found in matches the local category's list, the task is
            // updated in place; otherwise it is moved by deleting and re-inserting it.
            if (IdUtils.areEqual(remoteCat.getGTasksId(), remoteListId)) {
                // if task did not change, don't write
                boolean taskChanged;
                if (remoteTask == null) {
                    taskChanged = modified != null; // there has to be modification since remoteTask is null
                }
                else if (modified == null) {
                    taskChanged = false;
                }
                else {
                    // Compares only the fields this code writes. Dates are compared as instants
                    // through sameDate, and a null deleted flag counts as false, so formatting
                    // alone triggers no update. Position, parent and hidden are not compared.
                    taskChanged
                        = !IdUtils.areEqual(remoteTask.getStatus(), modified.getStatus())
                            || !IdUtils.areEqual(remoteTask.getTitle(), modified.getTitle())
                            || !IdUtils.areEqual(remoteTask.getDeleted() == null ? false : remoteTask.getDeleted(), modified.getDeleted() == null ? false : modified.getDeleted())
                            || !GTasksFieldConverter.sameDate(remoteTask.getCompleted(), modified.getCompleted())
                            || !GTasksFieldConverter.sameDate(remoteTask.getDue(), modified.getDue())
                            || !IdUtils.areEqual(remoteTask.getNotes(), modified.getNotes())
                            || !IdUtils.areEqual(remoteTask.getId(), modified.getId()); 
                }

                if (taskChanged) {
                    result = ctx.api.updateTask(remoteListId, modified.getId(), modified);
                    Logger.debug("Synced task " + task.getId() + " / " + task.getTitle() + " to Google Tasks");
                }
                else {
                    Logger.debug("No relevant changes detected for Google Tasks task " + remoteTask.getId() + " / "
                        + remoteTask.getTitle() + ".");
                }
            }
            else {
                // delete remote and recreate

                try {
                    // The old copy is deleted from the list it was found in. A 404 means it is
                    // already gone and is ignored, so the insert into the new list still runs.
                    ctx.api.deleteTask(remoteCat.getGTasksId(), task.getGTasksId());
                }
                catch (HttpResponseException ex) {
                    Logger.debug("Error deleting task " + task.getTitle()
                            + " from list " + remoteListId, ex);
                    if (ex.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        // ignore, the task is recreated in the other list anyway
                    }
                    else {
                        throw ex;
                    }
                }

                // Clearing the id makes the insert create a new remote task, whose new id is
                // stored locally below.
                modified.setId(null); // will be generated
                result = ctx.api.insertTask(remoteListId, modified);

                Logger.debug("Synced task " + task.getId() + " / " + task.getTitle() + " to Google Tasks. Moved to other list");
            }

            // The local row is rewritten only when the remote id changed, as after a move, or when
            // the task had no category, which then becomes the default. An in-place update with
            // the same id and a set category leaves the local row untouched.
            if (result != null && (!IdUtils.areEqual(result.getId(), task.getGTasksId()) || task.getCategory() == null)) {
                // if remote id changed, update local entry
                task.setGTasksId(result.getId());
                task.setCategory(task.getCategory() == null?ctx.getDefaultCategory():task.getCategory());
                TaskAlarm.ensureId(task);
                task.applyAlarmDate();
                ctx.taskDatabase.updateTask(ctx.context, task);
                // Counted as an entry change, not an insert, even after a move to another list.
                ctx.syncResult.stats.numEntries++;
            }

        }
        else {
            // remote is newer: update local entity from remote
            
            Date deleted = remoteTask.getDeleted() == null || !remoteTask.getDeleted() ? null :
                TimeUtils.parseRfc3339ToDate(remoteTask.getUpdated());
            // Title, notes, list, completion, remote id, parent, position and hidden flag come
            // from the remote task. Priority, whole-day flag, repetition, alarm, parent task,
            // Toodledo values, synced and created dates stay local; the changed date becomes now.
            // A remote deletion is dated with the remote updated time. A null remote completed
            // value keeps the local completion date.
            Task updatedTask = new Task(task.getId(), remoteTask.getTitle(), remoteCat, task.getPriority(),
                    IdUtils.areEqual(remoteTask.getStatus(), GTasksFieldConverter.stateToStatus(task)) ? task.getTaskState()
                            : GTasksFieldConverter.statusToState(remoteTask.getStatus()), remoteTask.getNotes(), GTasksFieldConverter.mergeDueDate(task.getDue(), remoteTask.getDue()),
                    task.getDueWholeDay(),
                    task.getRepetition(),
                    task.getAlarm(),
                    task.getAlarmNotificationId(), remoteTask.getCompleted() == null ? task.getCompleted()
                            : TimeUtils.parseRfc3339ToDate(remoteTask.getCompleted()), 
                            deleted,
                            task.getParentId(), task.getToodledoId(), task.getToodledoParent(), task.getToodledoSynced(), task.getToodledoDeleted(),
                            remoteTask.getId(), remoteTask.getParent(), remoteTask.getPosition(), remoteTask.getHidden(),
                            task.getGTasksSynced(), deleted, task.getCreated(), new Date());

            // Runs before the comparison below, so any value it sets on updatedTask takes part in
            // it.
            TaskAlarm.ensureId(updatedTask);
            // updatedTask keeps the local state when the remote status equals the status that
            // state maps to. For example, a local WAITING task meeting remote needsAction stays
            // WAITING, while remote completed makes it DONE. Every field except the changed date
            // is compared, with null and empty titles and notes treated alike. The changed date is
            // left out because updatedTask always carries the current time.
            boolean changedLocally
                = task == null
                    || !IdUtils.areEqual(task.getId(), updatedTask.getId())
                    || !IdUtils.areEqual(task.getTitle() == null ? "" : task.getTitle(), updatedTask.getTitle() == null ? "" : updatedTask.getTitle())
                    || !IdUtils.areEqual(task.getCategory(), updatedTask.getCategory())
                    || !IdUtils.areEqual(task.getPriority(), updatedTask.getPriority())
                    || !IdUtils.areEqual(task.getTaskState(), updatedTask.getTaskState())
                    || !IdUtils.areEqual(task.getNote() == null ? "" : task.getNote(), updatedTask.getNote() == null ? "" : updatedTask.getNote())
                    || !IdUtils.areEqual(task.getDue(), updatedTask.getDue())
                    || !IdUtils.areEqual(task.getDueWholeDay(), updatedTask.getDueWholeDay())
                    || !IdUtils.areEqual(task.getRepetition(), updatedTask.getRepetition())
                    || !IdUtils.areEqual(task.getAlarm(), updatedTask.getAlarm())
                    || !IdUtils.areEqual(task.getAlarmNotificationId(), updatedTask.getAlarmNotificationId())
                    || !IdUtils.areEqual(task.getCompleted(), updatedTask.getCompleted())
                    || !IdUtils.areEqual(task.getDeleted(), updatedTask.getDeleted())
                    || !IdUtils.areEqual(task.getParentId(), updatedTask.getParentId())
                    || !IdUtils.areEqual(task.getToodledoId(), updatedTask.getToodledoId())
                    || !IdUtils.areEqual(task.getToodledoParent(), updatedTask.getToodledoParent())
                    || !IdUtils.areEqual(task.getToodledoSynced(), updatedTask.getToodledoSynced())
                    || !IdUtils.areEqual(task.getToodledoDeleted(), updatedTask.getToodledoDeleted())
                    || !IdUtils.areEqual(task.getGTasksId(), updatedTask.getGTasksId())
                    || !IdUtils.areEqual(task.getGTasksParent(), updatedTask.getGTasksParent())
                    || !IdUtils.areEqual(task.getGTasksPosition(), updatedTask.getGTasksPosition())
                    || !IdUtils.areEqual(task.getGTasksHidden(), updatedTask.getGTasksHidden())
                    || !IdUtils.areEqual(task.getGTasksSynced(),updatedTask.getGTasksSynced())
                    || !IdUtils.areEqual(task.getGTasksDeleted(),updatedTask.getGTasksDeleted())
                    || !IdUtils.areEqual(task.getCreated(), updatedTask.getCreated());
            
            if (changedLocally) {
                // Only a real difference refreshes the alarm from the new values and writes the
                // row.
                TaskAlarm.parseFrom(updatedTask).refresh(ctx.context);
                updatedTask.applyAlarmDate();
                ctx.taskDatabase.updateTask(ctx.context, updatedTask);
                Logger.debug("Synced task " + updatedTask.getId() + " / " + updatedTask.getTitle() + ". Changed locally only.");
                ctx.syncResult.stats.numEntries++;
            }
            else {
                Logger.debug("No relevant changes detected for Tasks To Do task " + task.getId() + " / " + task.getTitle() + ".");
            }
        }

    }
}
