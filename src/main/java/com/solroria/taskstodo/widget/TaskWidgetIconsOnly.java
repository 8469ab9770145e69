/*
 * Builds the buttons-only widget for each widget id from the settings that
 * TaskWidgetIconsOnlyConfiguratorActivity keeps for that id. The portrait setting picks one of two
 * layouts, the theme sets the background, and each button is shown or hidden and given a click
 * broadcast from WidgetActionReceiver. It has no list, so updateWidget ends with a single
 * updateAppWidget call and nothing to notify.
 */
package com.solroria.taskstodo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.solroria.taskstodo.R;

/**
 * A row (or column) of buttons: new task, new task by voice, widget settings, sync now.
 */
public class TaskWidgetIconsOnly extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The code below sets the same view ids whichever layout is chosen, so both layouts need
        // all of them.
        final RemoteViews views = new RemoteViews(context.getPackageName(),
                TaskWidgetIconsOnlyConfiguratorActivity.isPortrait(context, appWidgetId) ? R.layout.task_widget_icons_only
                        : R.layout.task_widget_icons_only_landscape);
        views.setInt(R.id.TaskWidgetIconsOnly, "setBackgroundColor",
                TaskWidgetIconsOnlyConfiguratorActivity.isLightTheme(context, appWidgetId) ? Color.WHITE : Color.BLACK);
        // A separator line shows only when lines are on and its button is shown: lines on with
        // speech off hides NewSpeechLine, and lines off hides all of them.
        final boolean lines = TaskWidgetIconsOnlyConfiguratorActivity.isHoloLinesShown(context, appWidgetId);

        // The new-text button has no separator line of its own to toggle.
        final boolean text = TaskWidgetIconsOnlyConfiguratorActivity.isNewTaskTextShown(context, appWidgetId);
        views.setViewVisibility(R.id.NewTextButton, text ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(R.id.NewTextButton, WidgetActionReceiver.getNewTaskBroadcast(context, appWidgetId));

        final boolean speech = TaskWidgetIconsOnlyConfiguratorActivity.isNewTaskSpeechShown(context, appWidgetId);
        views.setViewVisibility(R.id.NewSpeechButton, speech ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.NewSpeechLine, lines && speech ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(R.id.NewSpeechButton, WidgetActionReceiver.getVoiceBroadcast(context, appWidgetId));

        final boolean settings = TaskWidgetIconsOnlyConfiguratorActivity.isSettingsShown(context, appWidgetId);
        views.setViewVisibility(R.id.WidgetConfigurationButton, settings ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.SettingsLine, lines && settings ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(R.id.WidgetConfigurationButton,
                WidgetActionReceiver.getConfigBroadcast(context, TaskWidgetIconsOnlyConfiguratorActivity.class, appWidgetId));

        final boolean sync = TaskWidgetIconsOnlyConfiguratorActivity.isSyncShown(context, appWidgetId);
        views.setViewVisibility(R.id.SyncButton, sync ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.SyncLine, lines && sync ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(R.id.SyncButton, WidgetActionReceiver.getSyncBroadcast(context, appWidgetId));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
