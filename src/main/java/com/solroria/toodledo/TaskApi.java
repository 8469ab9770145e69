package com.solroria.toodledo;

import com.solroria.util.Joiner;
import com.solroria.util.Logger;
import com.solroria.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates the task related API calls into a single class.
 * 
 */
public final class TaskApi {
    
    /**
     * These are the names accepted in the optional fields lists of getTasks, addTasks and
     * editTasks.
     */
    public static final String[] fieldNames = new String[] {
        "folder", "duedate", "duedatemod", "duetime",
        "remind", "repeat", "status", "priority", "added", "note", "meta"
    };

    /**
     * Gets tasks as {@link ToodledoTask} objects from Toodledo server.
     * 
     * @param conn
     *            Communication connection.
     * @param encrypted
     *            Ignored; every call is made over HTTPS.
     * @param modifiedAfter
     *            Time in unix epoch format. Specify null to exclude this
     *            parameter.
     * @param taskId
     *            Retrieve only the task with this Toodledo task id. Specify
     *            null to exclude this parameter.
     * @param start
     *            The first entry to return. Specify null to exclude this
     *            parameter.
     * @param num
     *            The maximum number of entries to return.
     * @param optionalFields
     *            List of optional return fields, see {@link TaskApi#fieldNames}.
     * @return Result data.
     */
    public static GetResult getTasks(ApiRequester conn, boolean encrypted,
            Long modifiedAfter, Long taskId, Integer start, Integer num, String... optionalFields)
            throws JSONException {

        // The client replaces __KEY__ with the session key, and parameters are separated by ';'.
        // Example: modifiedAfter 1000, num 50, fields folder and note give
        // "2/tasks/get.php?key=__KEY__;modafter=1000;num=50;fields=folder,note".
        StringBuilder path = new StringBuilder("2/tasks/get.php?key=__KEY__");

        if (modifiedAfter != null) {
            path.append(";modafter=" + modifiedAfter);
        }
        if (taskId != null) {
            path.append(";id=" + taskId);
        }
        if (start != null) {
            path.append(";start=" + start);
        }
        if (num != null) {
            path.append(";num=" + num);
        }
        if (optionalFields != null && optionalFields.length > 0) {
            path.append(";fields=" + optionalFields[0]);
            for (int i = 1; i < optionalFields.length; i++) {
                path.append("," + optionalFields[i]);
            }
        }

        // With null parameters the client sends a GET. The cast fails if the answer is a JSON
        // object without an errorCode.
        JSONArray toodledoTasks = (JSONArray) conn.execute(path, null, encrypted);

        // Element 0 is a status object, not a task. Its num is the count in this answer and total
        // is the count of all matching tasks. Tasks start at index 1.
        JSONObject stat = toodledoTasks.getJSONObject(0);
        final int count = stat.getInt("num");
        final int total = stat.getInt("total");

        List<ToodledoTask> tasks = new ArrayList<ToodledoTask>();
        for (int i = 1; i < toodledoTasks.length(); i++) {
            JSONObject jo = toodledoTasks.getJSONObject(i);
            tasks.add(new ToodledoTask(jo));
        }

        return new GetResult(count, total, tasks);
    }

    /**
     * Tries to add up to 50 tasks. The success of the operation is reported in
     * the returned list. Only the returned ID ({@link AddEditResult#task}
     * {@link ToodledoTask#id ID}) is valid, if the task was successfully
     * added to Toodledo.
     * 
     * @param conn
     *            Communication connection.
     * @param tasks
     *            Tasks to add.
     * @param optionalFields
     *            List of optional return fields, see {@link TaskApi#fieldNames}.
     *            Note that some fields are returned regardless of this
     *            parameter, you can't expect a ToodledoTask to contain all of
     *            the data you submitted.
     * @return List of results, index i contains result for tasks[i].
     */
    @SneakyThrows
    public static List<AddEditResult> addTasks(ApiRequester conn, boolean encrypted,
            List<ToodledoTask> tasks,
            String... optionalFields) {
        final List<AddEditResult> result;
        // A null or empty list returns an empty result without any request. More than 50 tasks
        // fails before anything is sent.
        if (tasks == null || tasks.isEmpty()) {
            return new ArrayList<AddEditResult>();
        } else if (tasks.size() > 50) {
            Logger.error("Tried to add more than 50 tasks at once");
            throw new SyncException(3, "Only 50 tasks can be added at a time.");
        } else {
            // Non-null parameters make this a POST. Tasks and fields travel in the form body, not
            // the path.
            final String path = "2/tasks/add.php?key=__KEY__;";
            List<NameValuePair> pars = buildTaskParams(tasks, optionalFields);
            JSONArray response = (JSONArray) conn.execute(path, pars, encrypted);
            result = parseResults("addTasks", tasks, path, pars, response);
        }

        return result;
    }

    /**
     * Tries to edit up to 50 tasks. The success of the operation is reported in
     * the returned list.
     * 
     * @param conn
     *            Communication connection.
     * @param tasks
     *            Tasks to edit.
     * @param optionalFields
     *            List of optional return fields, see {@link TaskApi#fieldNames}.
     *            Note that some fields are returned regardless of this
     *            parameter, you can't expect a ToodledoTask to contain all of
     *            the data you submitted.
     * @return List of results, index i contains result for tasks[i].
     */
    @SneakyThrows
    public static List<AddEditResult> editTasks(ApiRequester conn, boolean encrypted,
            List<ToodledoTask> tasks,
            String... optionalFields) {
        final List<AddEditResult> result;
        if (tasks == null || tasks.isEmpty()) {
            return new ArrayList<AddEditResult>();
        } else if (tasks.size() > 50) {
            Logger.error("Tried to edit more than 50 tasks at once");
            throw new SyncException(3, "Only 50 tasks can be edited at a time.");
        } else {
            final String path = "2/tasks/edit.php?key=__KEY__;";
            List<NameValuePair> pars = buildTaskParams(tasks, optionalFields);
            JSONArray response = (JSONArray) conn.execute(path, pars, encrypted);
            result = parseResults("editTasks", tasks, path, pars, response);
        }
        return result;
    }

    /**
     * Builds the form parameters "tasks" and "fields". Each task becomes one "{...}" entry, and a
     * task for which addParam added nothing is left out.
     */
    private static List<NameValuePair> buildTaskParams(
            List<ToodledoTask> tasks,
            String... optionalFields) {
        List<String> taskStrings;
        {
            taskStrings = new ArrayList<String>();
            for (ToodledoTask task : tasks) {
                ArrayList<String> pars;
                {
                    pars = new ArrayList<String>();
    
                    ToodledoTask.addParam(pars,"id", task.id);
    
                    ToodledoTask.addParam(pars,"title", task.title);
    
                    ToodledoTask.addParam(pars,"folder", task.folder);
                    ToodledoTask.addParam(pars,"duedate", task.dueDate);
                    ToodledoTask.addParam(pars,"duedatemod", task.dueDateMod);
                    ToodledoTask.addParam(pars,"duetime", task.dueTime);
                    ToodledoTask.addParam(pars,"remind", task.remind);
                    ToodledoTask.addParam(pars,"repeat", task.repeat);
                    ToodledoTask.addParam(pars,"repeatfrom", task.repeatFrom);
    
                    ToodledoTask.addParam(pars,"status", task.status);
                    ToodledoTask.addParam(pars,"priority", task.priority);
    
                    ToodledoTask.addParam(pars,"modified", task.modified);
                    ToodledoTask.addParam(pars,"completed", task.completed);
                    ToodledoTask.addParam(pars,"added", task.added);
    
                    ToodledoTask.addParam(pars,"note", task.note);
                    ToodledoTask.addParam(pars,"meta", task.meta);
    
                    ToodledoTask.addParam(pars,"ref", task.ref);
                    
                    // reschedule is sent only when set, always as "1".
                    if (task.reschedule) {
                        ToodledoTask.addParam(pars,"reschedule", "1");
                    }
                }
                String joinedPars = Joiner.join(pars, ",");
    
                final String taskString;
                if (StringUtils.isEmpty(joinedPars)) {
                    taskString = null;
                } else {
                    taskString = "{" + joinedPars + "}";
                }
    
                if (taskString != null) {
                    taskStrings.add(taskString);
                }
            }
        }
        // Example: two tasks give "[{...},{...}]". No task strings give "[]".
        String tasksArrayParam = "[" + Joiner.join(taskStrings, ",") + "]";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tasks", tasksArrayParam));
        // fields is always added, even when no optional fields were given.
        params.add(new BasicNameValuePair("fields", Joiner.join(",", (Object[]) optionalFields)));

        return params;
    }

    /**
     * Response entry i is paired with originalTasks.get(i), so a response longer than the task
     * list throws. Error entries record the submitted task; other entries are parsed as the
     * returned task.
     */
    private static List<AddEditResult> parseResults(final String method, List<ToodledoTask> originalTasks,
            final String path, List<NameValuePair> params, JSONArray response)
            throws JSONException {
        final List<AddEditResult> result = new ArrayList<AddEditResult>();
        for (int i = 0; i < response.length(); i++) {
            JSONObject jo = response.getJSONObject(i);
            if (jo != null) {
                if (jo.has("errorCode")) {
                    final SyncException exc = new SyncException(
                            jo.getInt("errorCode"),
                            jo.getString("errorDesc"));
                    Logger.warn("Toodledo reported an error for " + method
                            + ": " + exc.getMessage()
                            + " for path " + path
                            + " pars " + params,
                            exc);
                    // The index is appended so the failing task can be found in the description.
                    result.add(
                            new AddEditResult(originalTasks.get(i), jo.getInt("errorCode"),
                            jo.getString("errorDesc") + ", Task " + i));
                } else {
                    final ToodledoTask inserted = new ToodledoTask(jo);
                    result.add(new AddEditResult(inserted));
                }
            }
        }
        return result;
    }

    /**
     * Tries to delete up to 50 tasks. The success of the operation is reported
     * in the returned list.
     * 
     * @param conn
     *            Communication connection.
     * @param toodledoIds
     *            Toodledo ids of the tasks to delete.
     * @return List of results, index i contains result for tasks[i].
     */
    @SneakyThrows
    public static List<DeleteResult> deleteTasks(ApiRequester conn, boolean encrypted,
            List<Long> toodledoIds) {
        final List<DeleteResult> result;
        if (toodledoIds == null || toodledoIds.isEmpty()) {
            return new ArrayList<DeleteResult>();
        } else if (toodledoIds.size() > 50) {
            Logger.error("Tried to delete more than 50 tasks at once");
            throw new SyncException(3, "Only 50 tasks can be deleted at a time.");
        } else {
            // Ids are sent quoted as strings. Example: ids 12 and 34 give ["12","34"] before URL
            // encoding. The list goes in the path, so the request is a GET.
            String param = "[\"" + Joiner.join(toodledoIds, "\",\"") + "\"]";
            param = StringUtils.urlEncode(param);
            String path = "2/tasks/delete.php?key=__KEY__;tasks=" + param;
            JSONArray array = (JSONArray) conn.execute(path, null, encrypted);

            result = new ArrayList<DeleteResult>();
            for (int i = 0; i < array.length(); i++) {

                JSONObject jo = array.getJSONObject(i);
                if (jo != null) {
                    if (jo.has("errorCode")) {

                        // Response entry i is matched to toodledoIds.get(i).
                        int errorCode = jo.getInt("errorCode");
                        
                        final SyncException exc = new SyncException(
                                jo.getInt("errorCode"),
                                jo.getString("errorDesc"));
                        
                        if (errorCode == 7) {
                            // Error 7 is only logged; the task counts as deleted
                            Logger.debug("Ignoring negative response from Toodledo for deleteTasks: " + exc.getMessage()
                                    + " id" + toodledoIds.get(i),
                                    exc);
                            // The result carries the requested id because the error entry has
                            // none.
                            result.add(new DeleteResult(toodledoIds.get(i)));
                        } else {
                            Logger.warn("Toodledo reported an error for deleteTasks: "
                                    + exc.getMessage()
                                    + " for path " + path
                                    + " id " + toodledoIds.get(i),
                                    exc);
                            result.add(
                                    new DeleteResult(jo.getInt("errorCode"),
                                            jo.getString("errorDesc")));
                        }
                    } else {
                        // On success the id is taken from the response, not from the request list.
                        result.add(new DeleteResult(jo.getLong("id")));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Gets all tasks which have been marked as deleted since `after`.
     * 
     * @param conn
     *            Communication connection.
     * @param after
     *            Request items deleted after this timestamp.
     *            Seconds since unix epoch.
     * @return Array of Toodledo ids of items deleted since `after`.
     */
    public static DeletedResult getDeletedTasks(ApiRequester conn, boolean encrypted, long after)
            throws JSONException {

        String path = "2/tasks/deleted.php?key=__KEY__;" + String.format("after=%d", after);

        JSONArray array = (JSONArray) conn.execute(path, null, encrypted);

        final int num;
        final List<Long> ids;
        {

            // As in getTasks, element 0 is the status object and ids follow from index 1. num is
            // the server's figure, not a count of the ids.
            JSONObject stat = array.getJSONObject(0);
            num = stat.getInt("num");

            ids = new ArrayList<Long>();
            for (int i = 1; i < array.length(); i++) {
                JSONObject jo = array.getJSONObject(i);
                ids.add(jo.getLong("id"));
            }
        }

        return new DeletedResult(num, ids);
    }

    public static final class GetResult {
        public final int num;

        public final int total;

        public final List<ToodledoTask> tasks;

        public GetResult(int num, int total, List<ToodledoTask> tasks) {
            this.num = num;
            this.total = total;
            this.tasks = tasks;
        }

        @Override
        public final String toString() {
            StringBuilder b = new StringBuilder();
            b.append("GetResult [num=").append(num)
                    .append(", total=").append(total)
                    .append(", ")
                    .append(tasks != null ? "tasks=" + tasks : "")
                    .append("]");
            return b.toString();
        }
    }

    /**
     * Holds either the returned task, on success, or errorCode, errorDesc and the submitted task,
     * on failure.
     */
    public static final class AddEditResult {
        public final ToodledoTask task;

        public final Integer errorCode;

        public final String errorDesc;

        @SuppressWarnings("unused")
        public final ToodledoTask submittedTask;

        public AddEditResult(ToodledoTask task) {
            this.task = task;
            this.errorCode = null;
            this.errorDesc = null;
            this.submittedTask = null;
        }

        public AddEditResult(ToodledoTask submittedTask, int errorCode, String errorDesc) {
            this.task = null;
            this.errorCode = errorCode;
            this.errorDesc = errorDesc;
            this.submittedTask = submittedTask;
        }

        @Override
        public final String toString() {
            final StringBuilder b = new StringBuilder();
            b.append("AddEditResult [")
                    .append(task != null ? "task=" + task + ", " : "")
                    .append(errorCode != null ? "errorCode=" + errorCode + ", " : "")
                    .append(errorDesc != null ? "errorDesc=" + errorDesc : "")
                    .append("]");
            return b.toString();
        }
    }

    /**
     * Holds either taskId or errorCode and errorDesc, never both.
     */
    public static final class DeleteResult {
        @SuppressWarnings("unused")
        public final Long taskId;

        @SuppressWarnings("unused")
        public final Integer errorCode;

        @SuppressWarnings("unused")
        public final String errorDesc;

        public DeleteResult(Long taskId) {
            this.taskId = taskId;
            this.errorCode = null;
            this.errorDesc = null;
        }

        public DeleteResult(int errorCode, String errorDesc) {
            this.taskId = null;
            this.errorCode = errorCode;
            this.errorDesc = errorDesc;
        }

        @Override
        public final String toString() {
            final StringBuilder b = new StringBuilder();
            b.append("DeleteResult [")
                    .append(taskId != null ? "taskId=" + taskId + ", " : "")
                    .append(errorCode != null ? "errorCode=" + errorCode + ", " : "")
                    .append(errorDesc != null ? "errorDesc=" + errorDesc : "")
                    .append("]");
            return b.toString();
        }
    }

    public static final class DeletedResult {
        public final int num;
        public final List<Long> toodledoIds;

        public DeletedResult(int num, List<Long> toodledoIds) {
            this.num = num;
            this.toodledoIds = toodledoIds;
        }

        @Override
        public final String toString() {
            final StringBuilder b = new StringBuilder();
            b.append("GetDeletedResult [num=").append(num).append(", ")
                    .append(toodledoIds != null ? "toodledoIds=" + toodledoIds : "")
                    .append("]");
            return b.toString();
        }
    }

}
