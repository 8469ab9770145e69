package com.solroria.taskstodo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;

import com.solroria.taskstodo.ui.task.TaskCursor;

/**
 * What the widgets ask about one widget instance: where its host shows it, and the tasks of its
 * task-list view.
 */
final class WidgetTaskQuery {

    private WidgetTaskQuery() {
    }

    /** True when the host placed the widget on the lock screen; false for unknown ids. */
    static boolean isLockscreenWidget(Context context, int appWidgetId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return false;
        }
        final Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId);
        return options != null && options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1)
                == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
    }

    /**
     * Lock-screen widgets open tasks in the standalone editor instead of the task list, since the
     * full list cannot be used over the keyguard.
     */
    static boolean isStandaloneEditor(Context context, int appWidgetId) {
        return isLockscreenWidget(context, appWidgetId);
    }

    /** The tasks of the widget's task-list view, with TaskCursor's columns; never null. */
    static Cursor queryTasks(Context context, int appWidgetId) {
        return TaskCursor.queryTasks(context, TaskWidgetConfiguratorActivity.getTaskListId(context, appWidgetId));
    }
}
