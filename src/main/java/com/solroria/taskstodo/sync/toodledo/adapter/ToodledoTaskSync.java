/*
 * Synchronizes tasks between the local task database and Toodledo in four passes: pushing local
 * edits, pulling remote edits and new tasks, uploading new local tasks and sending local
 * deletions. Each pass reads its candidates with a query or a paged remote fetch, converts between
 * Task and ToodledoTask through TaskConversionUtils, and talks to Toodledo in batches of at most
 * 50. All state is shared through the ToodledoSyncSession argument: the database, the HTTP client,
 * the last sync times and the syncResult counters. Edits from the two edit-aware passes are
 * uploaded by pushChangedTasks. The upload passes keep processing a batch after a per-task error
 * and throw only the first error once the batch's results have been handled.
 */
package com.solroria.taskstodo.sync.toodledo.adapter;

import com.solroria.errorreport.CrashReporter;
import com.solroria.taskstodo.alarm.TaskAlarm;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskCursor;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.toodledo.SyncException;
import com.solroria.toodledo.TaskApi;
import com.solroria.toodledo.ToodledoTask;
import com.solroria.util.IdUtils;
import com.solroria.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONException;

/**
 * Holds no state of its own; every method reads and writes through the session it is given.
 */
public final class ToodledoTaskSync {

    /**
     * Sends local edits of tasks that already have a Toodledo id, made after the last sync start
     * and not yet synced. Each task is fetched from Toodledo on its own, merged, and the changed
     * ones are sent in batches of up to 50. Returns true if any pushed task passed needsReschedule.
     */
    static boolean pushLocallyEditedTasks(ToodledoSyncSession ctx)
            throws JSONException {
        Logger.info("Syncing locally edited tasks to Toodledo");

        // select locally edited tasks
        String cond = "A_TOODLEDOID is not null and A_CHANGED > ? and ( A_TOODLEDOSYNCED is null or A_CHANGED > A_TOODLEDOSYNCED)";
        // The last sync start is turned into a string and bound to the single placeholder in the
        // condition.
        String[] values = new String[] { ctx.lastSyncStart + "" };
        List<Task> edited = new TaskCursor(ctx.taskDatabase,
                TaskDatabase.rawQuery("Select * from T_TASK where " + cond, values))
                .readAllTasks(true);
        Logger.debug("Found " + edited.size() + " locally edited tasks");

        boolean syncToRemote = false;
        List<ToodledoTask> batchRequest = new ArrayList<>();
        for (Task t : edited) {
            Long toodledoId = t.getToodledoId();
            // One remote request is made per edited task, asking for exactly that Toodledo id with
            // all fields in TaskApi.fieldNames.
            TaskApi.GetResult result = TaskApi.getTasks(ctx.client, ctx.isUsingHttps(), null, toodledoId, null, null, TaskApi.fieldNames);
            if (result.tasks.size() == 1) {
                ToodledoTask toodledoTask = result.tasks.get(0);
                // The merge compares the remote copy with the local task, and hasChanges then
                // decides whether an edit request is worth sending at all.
                ToodledoTask mergedTask = TaskConversionUtils.mergeTask(ctx.context, ctx.taskDatabase, toodledoTask, t);
                if (mergedTask.hasChanges()) {
                    Logger.debug("Need to sync task " + t.getId() + " / " + t.getTitle() + " to Toodledo");
                    batchRequest.add(mergedTask);
                    // The flag stays true once any pushed task needs a reschedule.
                    syncToRemote |= TaskConversionUtils.needsReschedule(toodledoTask, t);
                } else {
                    Logger.debug("No changes detected for task " + t.getId() + " / " + t.getTitle());
                }
            }
            else if (result.tasks.isEmpty()) {
                // Clearing the id makes the task match the new-task query in pushNewTasks (no
                // Toodledo id, not deleted), so it is uploaded as a new task on a later pass.
                Logger.warn("Toodledo found no task with id " + t.getToodledoId() + ". Resetting the toodledo id for subsequent recreation on toodledo. " +
                        "May have switched the toodledo account or imported a backup?");
                t.setToodledoId((Long) null);
                ctx.taskDatabase.updateTask(ctx.context, t);
            }
            else {
                // With more than one match the task is neither pushed nor changed locally; the
                // case is only reported.
                CrashReporter.saveReport(ctx.context, new IllegalStateException("Toodledo found multiple tasks with the same id (" + result.tasks.size() + " tasks with id " + t.getToodledoId() + ")"));
            }

            // At most one task is added per iteration, so the batch never grows past 50. It is
            // cleared after sending so the same list can collect the next batch.
            if (batchRequest.size() == 50) {
                pushChangedTasks(ctx, batchRequest);
                batchRequest.clear();
            }
        }
        // Sends the remainder; pushChangedTasks does nothing when the list is empty.
        pushChangedTasks(ctx, batchRequest);

        return syncToRemote;
    }

    /**
     * Pages through tasks Toodledo reports as edited since the last edit time, 1000 per request.
     * Unchanged matches are marked synced, server-newer tasks overwrite the local copy, locally
     * newer ones are merged and uploaded, and unknown ids create local tasks. Returns true if any
     * uploaded task passed needsReschedule.
     */
    static boolean pullRemoteChanges(ToodledoSyncSession ctx)
            throws JSONException {
        Logger.info("Syncing changed and new tasks: Toodledo -> Tasks To Do");

        // Each remote request returns at most 1000 tasks; the start position advances by this
        // amount after each page.
        int pageSize = 1000;
        // Starting at the largest int makes the loop run at least once; the server's total
        // replaces it after the first response. With a total of 2300 the loop asks for positions
        // 0, 1000 and 2000, then stops at 3000.
        int total = Integer.MAX_VALUE;
        int pos = 0;
        boolean syncToRemote = false;
        List<ToodledoTask> batchRequest = new ArrayList<>();
        while (pos < total) {
            // Only tasks edited after the stored last edit time are requested, starting at offset
            // pos.
            TaskApi.GetResult result = TaskApi.getTasks(ctx.client, ctx.isUsingHttps(), ctx.getLastEditTask(), null, pos,
                    pageSize, TaskApi.fieldNames);
            total = result.total;

            // Sync server changes to phone
            Logger.debug("Toodledo send " + result.num + " of " + result.total
                    + " new/edited tasks");
            for (ToodledoTask toodledoTask : result.tasks) {
                // Find out if it is a new task or existing task
                List<Task> edited = ctx.taskDatabase.queryByToodledoId(toodledoTask.id).readAllTasks(true);
                int editCount = edited.size();
                if (editCount > 0) {
                    // Duplicates are reported but sync continues with the first local match only.
                    if (editCount > 1) {
                        CrashReporter.saveReport(ctx.context, new IllegalStateException("Found " + edited.size() + " local tasks for Toodledo task " + toodledoTask.id + " / " + toodledoTask.title));
                    }

                    Task localTask = edited.get(0);

                    // Compare all synced fields
                    if (TaskConversionUtils.isTitleEqual(ctx.context, toodledoTask.title, localTask.getTitle())
                            && TaskConversionUtils.isNotesEqual(toodledoTask.note, localTask.getNote())
                            && TaskConversionUtils.isCategoryEqual(toodledoTask.folder, localTask.getCategory())
                            && TaskConversionUtils.isStatusEqual(toodledoTask.status, toodledoTask.completed,
                                    localTask.getState(), localTask.getCompleted())
                            && TaskConversionUtils.isDateEqual(toodledoTask.dueDate, toodledoTask.dueTime,
                                    localTask.getDue(), localTask.isDueAllDay())
                            && TaskConversionUtils.isPriorityEqual(toodledoTask.priority, ctx.context, localTask.getPriority())
                            && TaskConversionUtils.isMetaEqual(toodledoTask.meta, localTask)) {
                        Logger.debug("No changes detected for task " + localTask.getId() + " / " + localTask.getTitle()
                                + ".");

                        // Mark task as synced
                        localTask.markSynced();
                        ctx.taskDatabase.updateTask(ctx.context, localTask);
                    } else {
                        boolean synced;
                        // Local changed time is in milliseconds, remote modified time in seconds,
                        // hence the factor of 1000. With modified = 100 the remote time is 100000
                        // ms; a local change at 100001 ms counts as newer, while an equal time
                        // lets the server copy win.
                        boolean conflict = localTask.getChanged().getTime() > (toodledoTask.modified * 1000);
                        if (conflict) {
                            // Local change is newer: upload the merged task to Toodledo
                            ToodledoTask mergedTask = TaskConversionUtils.mergeTask(ctx.context, ctx.taskDatabase, toodledoTask, localTask);
                            // If the merge yields no changes, synced stays false, the task is not
                            // marked synced and only a debug line is logged.
                            if (mergedTask.hasChanges()) {
                                synced = true;
                                Logger.debug("Need to sync task " + localTask.getId() + " / " + localTask.getTitle() + " to Toodledo");
                                batchRequest.add(mergedTask);
                                // The local task is marked synced here, while the merged copy
                                // waits in the batch until pushChangedTasks sends it.
                                localTask.markSynced();
                                ctx.taskDatabase.updateTask(ctx.context, localTask);
                                syncToRemote |= TaskConversionUtils.needsReschedule(toodledoTask, localTask);
                            } else {
                                synced = false;
                            }
                        } else {
                            // Changed on server / toodledo. Save the changes.
                            TaskConversionUtils.Meta meta = TaskConversionUtils.parseMeta(toodledoTask.meta);
                            // The constructor is positional, so argument order must match Task's
                            // field order. Remote fields replace title, category, priority,
                            // status, notes, due date, repetition and alarm, while the local id,
                            // alarm notification id and all GTasks fields are carried over from
                            // the local task.
                            Task t = new Task(localTask.getId(),
                                    TaskConversionUtils.pickTitleIfChanged(ctx.context, toodledoTask.title, localTask.getTitle()),
                                    TaskConversionUtils.findCategory(ctx.taskDatabase, toodledoTask.folder),
                                    TaskConversionUtils.priorityOrDefault(ctx.context, toodledoTask.priority),
                                    TaskConversionUtils.toLocalStatus(toodledoTask.status, toodledoTask.completed),
                                    TaskConversionUtils.pickNotesIfChanged(toodledoTask.note, localTask.getNote()),
                                    TaskConversionUtils.combineDateTime(toodledoTask.dueDate, toodledoTask.dueTime),
                                    TaskConversionUtils.isZeroTime(toodledoTask.dueTime),
                                    TaskConversionUtils.getRepetition(meta),
                                    TaskConversionUtils.getAlarm(meta),
                                    localTask.getAlarmNotificationId(),
                                    TaskConversionUtils.combineCompletedTime(toodledoTask.completed, localTask.getCompleted()),
                                    null,
                                    null,
                                    toodledoTask.id,
                                    toodledoTask.parent,
                                    null,
                                    null,
                                    TaskConversionUtils.pickGTaskId(localTask.getGTasksId(), meta),
                                    localTask.getGTasksParent(),
                                    localTask.getGTasksPosition(),
                                    localTask.getGTasksHidden(),
                                    localTask.getGTasksSynced(),
                                    localTask.getGTasksDeleted(),
                                    TaskConversionUtils.toDateOrDefault(toodledoTask.added, localTask.getCreated()),
                                    new Date());

                            // Update alarm, too.
                            TaskAlarm.ensureId(t);
                            // The alarm id is ensured first so the alarm built from the updated
                            // task can be refreshed and rescheduled with the new due date and
                            // alarm settings.
                            TaskAlarm.parseFrom(t).refresh(ctx.context);

                            Logger.debug("Need to sync task " + t.getId() + " / " + t.getTitle() + " only locally");
                            saveTaskAndLog(ctx, t, "Synced task " + t.getId() + " / " + t.getTitle() + ". Changed locally only.");
                            synced = true;
                        }
                        // Reached only when a newer local change merged to no differences.
                        if (!synced) {
                            Logger.debug("No changes detected for task " + localTask.getId() + " / "
                                    + localTask.getTitle());
                        }
                    }
                } else {
                    Logger.debug("Need to create new task for Toodledo task " + toodledoTask.id + " / " + toodledoTask.title);
                    TaskConversionUtils.Meta meta = TaskConversionUtils.parseMeta(toodledoTask.meta);
                    // Same positional layout as the update branch, but with no local id and no
                    // local fields to keep, so every local-only value is null and the null
                    // arguments of the pick helpers select the remote values.
                    Task t = new Task(null,
                            TaskConversionUtils.pickTitleIfChanged(ctx.context, toodledoTask.title, null),
                            TaskConversionUtils.findCategory(ctx.taskDatabase, toodledoTask.folder),
                            TaskConversionUtils.priorityOrDefault(ctx.context, toodledoTask.priority),
                            TaskConversionUtils.toLocalStatus(toodledoTask.status, toodledoTask.completed),
                            TaskConversionUtils.pickNotesIfChanged(toodledoTask.note, null),
                            TaskConversionUtils.combineDateTime(toodledoTask.dueDate, toodledoTask.dueTime),
                            TaskConversionUtils.isZeroTime(toodledoTask.dueTime),
                            TaskConversionUtils.getRepetition(meta),
                            TaskConversionUtils.getAlarm(meta),
                            null,
                            TaskConversionUtils.combineCompletedTime(toodledoTask.completed, null),
                            null,
                            null,
                            toodledoTask.id,
                            toodledoTask.parent,
                            null,
                            null,
                            TaskConversionUtils.pickGTaskId(null, meta),
                            null,
                            null,
                            null,
                            null,
                            null,
                            TaskConversionUtils.toDateOrDefault(toodledoTask.added, null),
                            new Date());

                    // An alarm id is assigned before saving, so the stored task already carries
                    // it.
                    TaskAlarm.ensureId(t);
                    saveTaskAndLog(ctx, t, "Synced task " + t.getId() + " / " + t.getTitle() + ". Changed locally only.");
                }

                // Uploads collected in this page are flushed every 50 tasks, so a 1000-task page
                // never builds one huge edit request.
                if (batchRequest.size() == 50) {
                    pushChangedTasks(ctx, batchRequest);
                    batchRequest.clear();
                }
            }

            // The offset advances by the page size rather than by result.num.
            pos += pageSize;
        }
        // Sends any merged tasks still waiting after the last page.
        pushChangedTasks(ctx, batchRequest);

        return syncToRemote;
    }

    /**
     * Shared save step of the pull pass: the task is marked synced before it is written, so the
     * stored row already counts as synced, and each call adds one to the entries counter.
     */
    private static void saveTaskAndLog(ToodledoSyncSession ctx, Task t, String message) {
        // Mark task as synced
        t.markSynced();
        ctx.taskDatabase.updateTask(ctx.context, t);
        Logger.debug(message);
        ctx.syncResult.stats.numEntries ++;
    }

    @SneakyThrows
    static void pushNewTasks(ToodledoSyncSession ctx) {
        Logger.info("Syncing new tasks to Toodledo");

        // Upload new tasks
        List<Task> added = new TaskCursor(ctx.taskDatabase, TaskDatabase.rawQuery("Select * from T_TASK where A_TOODLEDOID is null and A_DELETED is null ", null)).readAllTasks(true);
        Logger.info("Found " + added.size() + " new tasks");

        // upload them in batches of 50
        for (int start = 0; start < added.size(); start += 50) {
            int toIndex = Math.min(start + 50, added.size());
            List<Task> subList = added.subList(start, toIndex);

            // prepare request
            List<ToodledoTask> add = new ArrayList<ToodledoTask>();
            for (Task t : subList) {
                // The Toodledo id passed here is null for every task, since the query selects only
                // tasks without one.
                add.add(new ToodledoTask(
                        t.getToodledoId(),
                        TaskConversionUtils.fitTitle(ctx.context, t.getTitle()),
                        TaskConversionUtils.getParentToodledoId(ctx.taskDatabase, t.getParentId()),
                        TaskConversionUtils.getCategoryId(t.getCategory()),
                        TaskConversionUtils.toTimestamp(t.getDue()),
                        0,
                        TaskConversionUtils.getDueTime(t),
                        TaskConversionUtils.toRemoteStatus(t.getState()),
                        TaskConversionUtils.invertPriority(t.getPriority()),
                        TaskConversionUtils.toSecondsOrZero(t.getChanged()),
                        TaskConversionUtils.getCompletedSeconds(t),
                        TaskConversionUtils.toSecondsOrZero(t.getCreated()),
                        TaskConversionUtils.toNotes(t.getNote()),
                        TaskConversionUtils.serializeMeta(t),
                        (t != null && t.getId() != null) ? (t.getId() + "") : "",
                        false));
            }

            // do request and collect results
            List<TaskApi.AddEditResult> addedRemote = TaskApi.addTasks(ctx.client, ctx.isUsingHttps(), add,
                    TaskApi.fieldNames);

            // check status
            SyncException firstEx = null;
            // Results are matched to tasks by position, so result i belongs to subList.get(i).
            for (int i = 0; i < addedRemote.size(); i++) {
                TaskApi.AddEditResult r = addedRemote.get(i);
                // An error does not stop the loop; later successful results in the same batch are
                // still saved before the first error is thrown.
                if (r.errorCode != null) {
                    SyncException error = new SyncException(r.errorCode, r.errorDesc);
                    Logger.error("Toodledo reported an error for new task " + subList.get(i).getId() + " / " + subList.get(i).getTitle() + ": " + error.getMessage(), error);
                    if (firstEx == null) {
                        firstEx = error;
                    }
                } else if (r.task != null) {
                    Task t = subList.get(i);
                    // Storing the returned id keeps the task out of the new-task query from now on
                    // and lets the edit passes find it by that id.
                    t.setToodledoId(r.task.id);
                    TaskAlarm.ensureId(t);
                    t.markSynced();
                    ctx.taskDatabase.updateTask(ctx.context, t);
                    Logger.debug("Created task " + t.getTitle() + " on Toodledo");
                    ctx.syncResult.stats.numInserts ++;
                }
            }

            // Throwing here ends the method, so tasks in later batches are not uploaded during
            // this pass.
            if (firstEx != null) {
                throw firstEx;
            }
        }
    }

    /**
     * Sends deletions for locally deleted tasks that still have a Toodledo id, 50 ids per request,
     * and removes the local row once Toodledo confirms the delete.
     */
    @SneakyThrows
    static void pushDeletedTasks(ToodledoSyncSession ctx) {
        Logger.info("Syncing deleted tasks: Tasks To Do -> Toodledo");

        // Upload deleted tasks
        List<Task> deleted = new TaskCursor(ctx.taskDatabase, TaskDatabase.rawQuery("Select * from T_TASK where A_DELETED is not null and A_TOODLEDOID is not null", null)).readAllTasks(true);
        Logger.debug("Found " + deleted.size() + " deleted tasks");

        // upload them in batches of 50
        for (int start = 0; start < deleted.size(); start += 50) {
            int toIndex = Math.min(start + 50, deleted.size());
            List<Task> subList = deleted.subList(start, toIndex);

            // prepare request
            List<Long> ids = new ArrayList<Long>();
            for (Task t : subList) {
                // The id list is built in the same order as subList, so result i, ids.get(i) and
                // subList.get(i) refer to the same task.
                ids.add(t.getToodledoId());
            }

            // do request and collect results
            List<TaskApi.DeleteResult> deletedRemote = TaskApi.deleteTasks(ctx.client, ctx.isUsingHttps(), ids);
            Logger.debug("Send deletion request for " + ids.size() + " tasks");

            // check status
            SyncException firstEx = null;
            for (int i = 0; i < deletedRemote.size(); i++) {
                TaskApi.DeleteResult r = deletedRemote.get(i);
                if (r.errorCode != null) {
                    SyncException error = new SyncException(r.errorCode, r.errorDesc);
                    Logger.error("Toodledo reported an error for task " + ids.get(i) + " / " + subList.get(i).getTitle() + ": " + error.getMessage(), error);
                    if (firstEx == null) {
                        firstEx = error;
                    }
                } else if (r.taskId != null) {
                    Task t = subList.get(i);
                    // The returned id must match the task at the same position
                    if (IdUtils.areEqual(r.taskId, t.getToodledoId())) {
                        // Passing the Toodledo target tells the database which sync side the
                        // deletion is done for.
                        ctx.taskDatabase.deleteTask(t, TaskDatabase.SyncTarget.Toodledo);
                        Logger.debug("Deleted task "+t.getId()+" / "+t.getTitle()+". The user deleted it locally.");
                        ctx.syncResult.stats.numDeletes ++;
                    }
                    else {
                        CrashReporter.saveReport(ctx.context, new IllegalStateException("Not matching task id during delete"));
                    }
                }
            }

            // As in pushNewTasks, confirmed deletions in this batch are already applied before the
            // first error is thrown.
            if (firstEx != null) {
                throw firstEx;
            }
        }
    }

    /**
     * Sends one edit request for the merged tasks collected by the two edit passes and checks the
     * result for each task by position. Successful results count as entries. Errors other than
     * code 12 are logged, and the first of them is thrown after the whole batch has been checked.
     */
    @SneakyThrows
    private static void pushChangedTasks(ToodledoSyncSession ctx, List<ToodledoTask> batchRequest) {
        // An empty list sends no request, which lets callers flush unconditionally at the end of a
        // pass.
        if (!batchRequest.isEmpty()) {
            List<TaskApi.AddEditResult> res = TaskApi.editTasks(ctx.client, ctx.isUsingHttps(), batchRequest);

            // check status
            SyncException firstEx = null;
            for (int i = 0; i < res.size(); i++) {
                TaskApi.AddEditResult r = res.get(i);
                if (r.errorCode != null) {
                    SyncException error = new SyncException(r.errorCode, r.errorDesc);
                    Logger.error("Toodledo reported an error for task "+batchRequest.get(i).id+" / "+ batchRequest.get(i).title+": " + error.getMessage() + "\n" + batchRequest.get(i), error);
                    // With code 12 the error is still logged above, but firstEx is left unset, so
                    // it cannot end the sync.
                    if (r.errorCode == 12) {
                        // Error 12 is only reported, it does not fail the sync
                        CrashReporter.saveReport(ctx.context, error);
                    }
                    else if (firstEx == null) {
                        firstEx = error;
                    }
                } else if (r.task != null) {
                    Logger.debug("Synced task " + r.task.id + " / " + r.task.title + ". Changed on Toodledo only.");
                    ctx.syncResult.stats.numEntries ++;
                }
            }

            // Successful edits earlier and later in the batch have already been counted by the
            // time this is thrown.
            if (firstEx != null) {
                throw firstEx;
            }
        }
    }
}
