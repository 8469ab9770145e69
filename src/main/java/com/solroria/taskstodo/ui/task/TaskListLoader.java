/*
 * Runs the task query on a worker thread, keeps the last cursor it delivered, and closes each
 * cursor it replaces or that arrives after a cancel or reset. With an empty query it loads the
 * tasks of the list id; otherwise it builds the search suggestion cursor for the query. Each
 * loaded cursor reports changes under the tasks base URI to the loader's ForceLoadContentObserver,
 * so a data change reloads at once while started, or is remembered for the next start.
 */
package com.solroria.taskstodo.ui.task;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.taskstodo.search.SearchTasksSuggestionProvider;
import com.solroria.util.StringUtils;

/**
 * Loads the tasks of one task list view, or the tasks matching a search query, and reloads when
 * task data changes.
 */
public final class TaskListLoader extends AsyncTaskLoader<Cursor> {

    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private final String query;
    private final int taskListId;
    /**
     * The cursor last delivered; this loader owns it and closes it when it is replaced or on
     * reset.
     */
    private Cursor cursor;

    public TaskListLoader(Context context, String query, int taskListId) {
        super(context);
        this.query = query;
        this.taskListId = taskListId;
    }

    @Override
    public Cursor loadInBackground() {
        final Cursor result = StringUtils.isEmpty(query)
                ? TaskCursor.queryTasks(getContext(), taskListId)
                : SearchTasksSuggestionProvider.buildSuggestionCursor(getContext(), query, null, true);
        if (result != null) {
            // getCount fills the cursor window here on the worker thread, so the main thread does
            // not do the first read.
            result.getCount();
            // Also set on the empty cursors queryTasks returns without a query, so those reload too.
            result.setNotificationUri(getContext().getContentResolver(), TasksContentProvider.BASE_URI);
            result.registerContentObserver(observer);
        }
        return result;
    }

    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            if (data != null) data.close();
            return;
        }
        final Cursor old = cursor;
        cursor = data;
        if (isStarted()) super.deliverResult(data);
        // The old cursor is closed only after the new one is handed on, so the adapter never holds
        // a closed cursor; the identity check keeps a redelivery of the same cursor from closing
        // it.
        if (old != null && old != data && !old.isClosed()) old.close();
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) deliverResult(cursor);
        // Loads again when data changed while stopped, or when nothing has been loaded yet.
        if (takeContentChanged() || cursor == null) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        if (data != null && !data.isClosed()) data.close();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) cursor.close();
        cursor = null;
    }
}
