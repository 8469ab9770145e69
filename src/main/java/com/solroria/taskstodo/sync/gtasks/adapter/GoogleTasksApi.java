package com.solroria.taskstodo.sync.gtasks.adapter;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.solroria.util.AppConfig;
import com.solroria.util.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The Google Tasks REST API as the sync uses it, on the served Tasks v1 client. The root URL is the
 * cfg.properties key GTasksRootUrl, by default Google's host. HTTP error answers are thrown as
 * {@link HttpResponseException}, other I/O failures as {@link GoogleTasksException}.
 */
public final class GoogleTasksApi {

    /** A remote task with the id of the list holding it. */
    public static final class TaskEntry {
        public final String listId;
        public final Task task;

        public TaskEntry(String listId, Task task) {
            this.listId = listId;
            this.task = task;
        }
    }

    private final Tasks service;

    public GoogleTasksApi(final String authToken) {
        service = new Tasks.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) {
                request.getHeaders().setAuthorization("Bearer " + authToken);
            }
        }).setRootUrl(getRootUrl()).setApplicationName("TasksToDo").build();
    }

    /** The API root: the configured one, else Google's. */
    public static String getRootUrl() {
        final String url = AppConfig.getProperty("GTasksRootUrl");
        return StringUtils.isEmpty(url) ? Tasks.DEFAULT_ROOT_URL : url;
    }

    /** The URL probed to tell whether Google Tasks can be reached: the configured root, else Google's site. */
    public static String getReachabilityUrl() {
        final String url = AppConfig.getProperty("GTasksRootUrl");
        return StringUtils.isEmpty(url) ? "http://www.google.com" : url;
    }

    /** Builds one request. */
    private interface Call<T> {
        AbstractGoogleClientRequest<T> build() throws IOException;
    }

    private static <T> T execute(Call<T> call) throws HttpResponseException {
        try {
            return call.build().execute();
        } catch (HttpResponseException e) {
            throw e;
        } catch (IOException e) {
            throw new GoogleTasksException("Google Tasks request failed: " + e, e);
        }
    }

    /** The tasks of a list changed since the given time, deleted and hidden ones included. */
    public List<Task> listTasks(String listId, long sinceMs) throws HttpResponseException {
        final List<Task> result = new ArrayList<Task>();
        String pageToken = null;
        do {
            final String token = pageToken;
            final com.google.api.services.tasks.model.Tasks page = execute(() -> service.tasks().list(listId)
                    .setUpdatedMin(new DateTime(sinceMs).toStringRfc3339()).setShowDeleted(true).setShowHidden(true)
                    .setPageToken(token));
            if (page.getItems() != null) {
                result.addAll(page.getItems());
            }
            pageToken = page.getNextPageToken();
        } while (pageToken != null);
        return result;
    }

    /**
     * Looks the task up in the given list first (if any), then in all lists.
     *
     * @return the task and its list, or null if no list holds it
     */
    public TaskEntry findTask(String listId, String taskId) throws HttpResponseException {
        if (listId != null) {
            final Task task = getTaskIfPresent(listId, taskId);
            if (task != null) {
                return new TaskEntry(listId, task);
            }
        }
        for (TaskList list : listTaskLists()) {
            if (!list.getId().equals(listId)) {
                final Task task = getTaskIfPresent(list.getId(), taskId);
                if (task != null) {
                    return new TaskEntry(list.getId(), task);
                }
            }
        }
        return null;
    }

    private Task getTaskIfPresent(String listId, String taskId) throws HttpResponseException {
        try {
            return execute(() -> service.tasks().get(listId, taskId));
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            throw e;
        }
    }

    /** @return the task as stored, with the id the server gave it */
    public Task insertTask(String listId, Task task) {
        try {
            return execute(() -> service.tasks().insert(listId, task));
        } catch (HttpResponseException e) {
            throw new GoogleTasksException("Inserting task " + task.getTitle() + " failed", e);
        }
    }

    public Task updateTask(String listId, String taskId, Task task) throws HttpResponseException {
        return execute(() -> service.tasks().update(listId, taskId, task));
    }

    /** Throws a 404 {@link HttpResponseException} when the task does not exist. */
    public void deleteTask(String listId, String taskId) throws HttpResponseException {
        execute(() -> service.tasks().delete(listId, taskId));
    }

    /** @return false when the task does not exist */
    public boolean deleteTaskIfPresent(String listId, String taskId) throws HttpResponseException {
        try {
            deleteTask(listId, taskId);
            return true;
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return false;
            }
            throw e;
        }
    }

    public List<TaskList> listTaskLists() throws HttpResponseException {
        final List<TaskList> result = new ArrayList<TaskList>();
        String pageToken = null;
        do {
            final String token = pageToken;
            final TaskLists page = execute(() -> service.tasklists().list().setPageToken(token));
            if (page.getItems() != null) {
                result.addAll(page.getItems());
            }
            pageToken = page.getNextPageToken();
        } while (pageToken != null);
        return result;
    }

    /** @param listId a list id or "@default" */
    public TaskList getTaskList(String listId) throws HttpResponseException {
        return execute(() -> service.tasklists().get(listId));
    }

    public TaskList insertTaskList(String title) throws HttpResponseException {
        return execute(() -> service.tasklists().insert(new TaskList().setTitle(title)));
    }

    public TaskList renameTaskList(String listId, String title) throws HttpResponseException {
        return execute(() -> service.tasklists().update(listId, new TaskList().setId(listId).setTitle(title)));
    }

    /** @return false when the list does not exist */
    public boolean deleteTaskListIfPresent(String listId) throws HttpResponseException {
        try {
            execute(() -> service.tasklists().delete(listId));
            return true;
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return false;
            }
            throw e;
        }
    }
}
