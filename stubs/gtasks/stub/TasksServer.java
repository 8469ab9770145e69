/*
 * A small stand-in of the Google Tasks REST API v1, written from the app's calls (the requests the
 * google-api-services-tasks client builds). Not Google's code. It listens on 127.0.0.1 and keeps
 * task lists and tasks in memory: one user, any non-empty Bearer token, a default list "My Tasks".
 * Served: tasks/v1/users/@me/lists[/{list}] and tasks/v1/lists/{list}/tasks[/{task}]. The server
 * sets id, etag, updated (RFC 3339), position and completed; deleted tasks stay with deleted=true
 * for showDeleted.
 */
package gtasks.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Serves the Google Tasks calls over the JDK HttpServer. handle takes the server's lock and calls
 * dispatch, which checks the Bearer header and routes the path by its segment count to a list or
 * task operation. Each operation edits the in-memory lists and returns JSON built by toJson, or
 * null, which handle sends as a 204. handle turns an ApiError, or any RuntimeException as a 500,
 * into Google's error JSON. Unlike the real API, no PATCH, move or clear requests are served here;
 * they get a 404.
 */
public final class TasksServer {

    private static final DateTimeFormatter RFC3339 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** Lists in creation order; the first one is the default list ("@default"). */
    private final Map<String, TaskList> lists = new LinkedHashMap<>();
    private long lastStamp;

    private static final class TaskList {
        String id;
        String title;
        long updated;
        /** All tasks of the list, deleted ones included, in sibling order. */
        final List<Task> tasks = new ArrayList<>();
    }

    private static final class Task {
        String id;
        String listId;
        String title = "";
        String notes;
        String status = "needsAction";
        String due;
        String completed;
        boolean deleted;
        long updated;
    }

    /** An error answer: status code, reason and message. */
    private static final class ApiError extends Exception {
        final int code;
        final String reason;

        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private TasksServer(HttpServer server) {
        this.server = server;
        TaskList list = new TaskList();
        list.id = newId();
        list.title = "My Tasks";
        list.updated = stamp();
        lists.put(list.id, list);
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static TasksServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        TasksServer tasks = new TasksServer(http);
        http.createContext("/", tasks::handle);
        http.start();
        return tasks;
    }

    /** The root URL for {@code Tasks.Builder.setRootUrl}, ending in "/". */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TasksServer tasks = start(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        System.out.println(tasks.rootUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        int code;
        JsonObject answer;
        try {
            synchronized (this) {
                answer = dispatch(ex);
            }
            code = answer == null ? 204 : 200;
        }
        catch (ApiError e) {
            code = e.code;
            answer = error(e);
            if (code == 401) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
            }
        }
        catch (RuntimeException e) {
            code = 500;
            answer = error(new ApiError(500, "backendError", String.valueOf(e)));
        }
        if (answer == null) {
            ex.sendResponseHeaders(code, -1);
        }
        else {
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private JsonObject dispatch(HttpExchange ex) throws ApiError, IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7) || auth.substring(7).trim().isEmpty()) {
            throw new ApiError(401, "required", "Request is missing required authentication credential.");
        }
        String method = ex.getRequestMethod().toUpperCase();
        List<String> path = new ArrayList<>();
        for (String s : ex.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) {
                path.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            }
        }
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        int n = path.size();
        if (n < 3 || !path.get(0).equals("tasks") || !path.get(1).equals("v1")) {
            throw notFound();
        }
        if (n >= 5 && path.get(2).equals("users") && path.get(3).equals("@me") && path.get(4).equals("lists")) {
            if (n == 5 && method.equals("GET")) {
                return listLists(query);
            }
            if (n == 5 && method.equals("POST")) {
                return insertList(body(ex));
            }
            if (n == 6) {
                TaskList list = list(path.get(5));
                switch (method) {
                    case "GET": return toJson(list);
                    case "PUT": return updateList(list, body(ex));
                    case "DELETE": deleteList(list); return null;
                    default: break;
                }
            }
        }
        else if (n >= 4 && path.get(2).equals("lists")) {
            TaskList list = list(path.get(3));
            if (n == 5 && path.get(4).equals("tasks") && method.equals("GET")) {
                return listTasks(list, query);
            }
            if (n == 5 && path.get(4).equals("tasks") && method.equals("POST")) {
                return insertTask(list, body(ex));
            }
            if (n == 6 && path.get(4).equals("tasks")) {
                Task task = task(list, path.get(5));
                switch (method) {
                    case "GET": return toJson(task);
                    case "PUT": return updateTask(task, body(ex));
                    case "DELETE": deleteTask(task); return null;
                    default: break;
                }
            }
        }
        throw notFound();
    }

    // ---- task lists

    private JsonObject listLists(Map<String, String> query) throws ApiError {
        // The real API's maxResults is ignored here: every page holds up to 1000 lists.
        return page(new ArrayList<>(lists.values()), query, 1000, "tasks#taskLists");
    }

    private JsonObject insertList(JsonObject body) throws ApiError {
        TaskList list = new TaskList();
        list.id = newId();
        list.title = text(body, "title");
        if (list.title == null) {
            list.title = "";
        }
        list.updated = stamp();
        lists.put(list.id, list);
        return toJson(list);
    }

    private JsonObject updateList(TaskList list, JsonObject body) throws ApiError {
        String title = text(body, "title");
        list.title = title == null ? "" : title;
        list.updated = stamp();
        return toJson(list);
    }

    private void deleteList(TaskList list) throws ApiError {
        if (list == lists.values().iterator().next()) {
            throw new ApiError(400, "invalid", "The default task list cannot be deleted.");
        }
        lists.remove(list.id);
    }

    // ---- tasks

    private JsonObject listTasks(TaskList list, Map<String, String> query) throws ApiError {
        // Only updatedMin and showDeleted are read. The real tasks.list parameters showCompleted,
        // showHidden, dueMin, dueMax, completedMin, completedMax and maxResults are ignored, and
        // every page holds up to 100 tasks.
        long updatedMin = query.containsKey("updatedMin") ? parseTime(query.get("updatedMin"), "updatedMin") : Long.MIN_VALUE;
        boolean showDeleted = flag(query, "showDeleted", false);
        List<Task> found = new ArrayList<>();
        for (Task task : list.tasks) {
            if (task.updated >= updatedMin && (showDeleted || !task.deleted)) {
                found.add(task);
            }
        }
        return page(found, query, 100, "tasks#tasks");
    }

    /** A new task goes first in its list. */
    private JsonObject insertTask(TaskList list, JsonObject body) throws ApiError {
        Task task = new Task();
        task.id = newId();
        task.listId = list.id;
        apply(task, body);
        // The parent and previous query parameters of the real tasks.insert are ignored, so a
        // request can neither make a subtask nor choose where the task goes.
        list.tasks.add(0, task);
        return toJson(task);
    }

    private JsonObject updateTask(Task task, JsonObject body) throws ApiError {
        apply(task, body);
        return toJson(task);
    }

    private void deleteTask(Task task) {
        if (!task.deleted) {
            task.deleted = true;
            task.updated = stamp();
        }
    }

    /** Copies the writable fields of a request body onto a task. */
    private void apply(Task task, JsonObject body) throws ApiError {
        // every value is checked before the task changes
        String title = text(body, "title");
        String notes = text(body, "notes");
        String due = text(body, "due");
        boolean deleted = bool(body, "deleted");
        String status = text(body, "status");
        String completed = text(body, "completed");
        if (status == null) {
            status = "needsAction";
        }
        if (!status.equals("needsAction") && !status.equals("completed")) {
            throw new ApiError(400, "invalid", "Invalid value for status: " + status);
        }
        due = due == null ? null : formatDay(due);
        long now = stamp();
        if (status.equals("needsAction")) {
            completed = null;
        }
        completed = RFC3339.format(Instant.ofEpochMilli(completed == null ? now : parseTime(completed, "completed")));
        task.title = title == null ? "" : title;
        task.notes = notes;
        task.due = due;
        task.deleted = deleted;
        task.status = status;
        task.completed = status.equals("completed") ? completed : null;
        task.updated = now;
    }

    // ---- lookups

    private TaskList list(String id) throws ApiError {
        TaskList list = id.equals("@default") ? lists.values().iterator().next() : lists.get(id);
        if (list == null) {
            throw notFound();
        }
        return list;
    }

    private Task task(TaskList list, String id) throws ApiError {
        Task task = find(list, id);
        if (task == null) {
            throw notFound();
        }
        return task;
    }

    private static Task find(TaskList list, String id) {
        for (Task task : list.tasks) {
            if (task.id.equals(id)) {
                return task;
            }
        }
        return null;
    }

    private static ApiError notFound() {
        return new ApiError(404, "notFound", "Not Found");
    }

    // ---- JSON

    private static JsonObject body(HttpExchange ex) throws IOException, ApiError {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (text.trim().isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement json = JsonParser.parseString(text);
            if (json.isJsonObject()) {
                return json.getAsJsonObject();
            }
        }
        catch (RuntimeException e) {
            // answered below
        }
        throw new ApiError(400, "parseError", "Invalid JSON payload received.");
    }

    private static String text(JsonObject body, String key) throws ApiError {
        JsonElement e = body.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (!e.isJsonPrimitive()) {
            throw new ApiError(400, "invalid", "Invalid value for: " + key);
        }
        return e.getAsString();
    }

    private static boolean bool(JsonObject body, String key) throws ApiError {
        String value = text(body, key);
        if (value != null && !value.equals("true") && !value.equals("false")) {
            throw new ApiError(400, "invalid", "Invalid value for: " + key);
        }
        return "true".equals(value);
    }

    private static boolean flag(Map<String, String> query, String key, boolean fallback) throws ApiError {
        String value = query.get(key);
        if (value == null) {
            return fallback;
        }
        if (!value.equals("true") && !value.equals("false")) {
            throw new ApiError(400, "invalid", "Invalid value for: " + key);
        }
        return value.equals("true");
    }

    /** One page of items, from the offset named by pageToken, with a nextPageToken when more follow. */
    private JsonObject page(List<?> items, Map<String, String> query, int size, String kind) throws ApiError {
        int from = 0;
        try {
            if (query.containsKey("pageToken") && !query.get("pageToken").isEmpty()) {
                from = Integer.parseInt(query.get("pageToken"));
            }
        }
        catch (NumberFormatException e) {
            from = -1;
        }
        if (from < 0 || from > items.size()) {
            throw new ApiError(400, "invalid", "Invalid pageToken");
        }
        int to = Math.min(items.size(), from + size);
        JsonArray array = new JsonArray();
        for (Object item : items.subList(from, to)) {
            array.add(item instanceof Task ? toJson((Task) item) : toJson((TaskList) item));
        }
        JsonObject json = new JsonObject();
        json.addProperty("kind", kind);
        json.addProperty("etag", "\"" + Integer.toHexString(array.toString().hashCode()) + "\"");
        if (to < items.size()) {
            json.addProperty("nextPageToken", Integer.toString(to));
        }
        json.add("items", array);
        return json;
    }

    private JsonObject toJson(TaskList list) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "tasks#taskList");
        json.addProperty("id", list.id);
        json.addProperty("etag", "\"" + Long.toHexString(list.updated) + "\"");
        json.addProperty("title", list.title);
        json.addProperty("updated", RFC3339.format(Instant.ofEpochMilli(list.updated)));
        json.addProperty("selfLink", rootUrl() + "tasks/v1/users/@me/lists/" + list.id);
        return json;
    }

    private JsonObject toJson(Task task) {
        int position = lists.get(task.listId).tasks.indexOf(task);
        JsonObject json = new JsonObject();
        json.addProperty("kind", "tasks#task");
        json.addProperty("id", task.id);
        json.addProperty("etag", "\"" + Long.toHexString(task.updated) + "\"");
        json.addProperty("title", task.title);
        json.addProperty("updated", RFC3339.format(Instant.ofEpochMilli(task.updated)));
        json.addProperty("selfLink", rootUrl() + "tasks/v1/lists/" + task.listId + "/tasks/" + task.id);
        json.addProperty("position", String.format("%020d", position));
        if (task.notes != null) {
            json.addProperty("notes", task.notes);
        }
        json.addProperty("status", task.status);
        if (task.due != null) {
            json.addProperty("due", task.due);
        }
        if (task.completed != null) {
            json.addProperty("completed", task.completed);
        }
        if (task.deleted) {
            json.addProperty("deleted", true);
        }
        json.add("links", new JsonArray());
        return json;
    }

    private static JsonObject error(ApiError e) {
        JsonObject detail = new JsonObject();
        detail.addProperty("domain", "global");
        detail.addProperty("reason", e.reason);
        detail.addProperty("message", e.getMessage());
        JsonArray errors = new JsonArray();
        errors.add(detail);
        JsonObject error = new JsonObject();
        error.addProperty("code", e.code);
        error.addProperty("message", e.getMessage());
        error.add("errors", errors);
        JsonObject json = new JsonObject();
        json.add("error", error);
        return json;
    }

    // ---- ids and times

    private String newId() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The current time in epoch ms, strictly later than the last stamp handed out. */
    private long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    /** Parses an RFC 3339 date-time (or a bare date, as UTC midnight) to epoch ms. */
    private static long parseTime(String value, String key) throws ApiError {
        try {
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        }
        catch (DateTimeParseException e) {
            try {
                return LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            }
            catch (DateTimeParseException e2) {
                throw new ApiError(400, "invalid", "Invalid value for " + key + ": " + value);
            }
        }
    }

    /** A due value keeps only its date, as written: the time of day is dropped. */
    private static String formatDay(String value) throws ApiError {
        LocalDate day;
        try {
            day = OffsetDateTime.parse(value).toLocalDate();
        }
        catch (DateTimeParseException e) {
            try {
                day = LocalDate.parse(value);
            }
            catch (DateTimeParseException e2) {
                throw new ApiError(400, "invalid", "Invalid value for due: " + value);
            }
        }
        return day + "T00:00:00.000Z";
    }
}
