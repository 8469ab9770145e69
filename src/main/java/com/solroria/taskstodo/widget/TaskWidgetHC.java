/*
 * Builds the collection widget's RemoteViews for each widget id and refreshes its list when task
 * data changes. onUpdate calls updateWidget per id, which reads each setting from
 * TaskWidgetConfiguratorActivity, binds the list to TaskWidgetService, and sets each button's
 * click to a broadcast from WidgetActionReceiver. onReceive handles the data-updated broadcast by
 * asking the host to reload only the list rows, without rebuilding the layout.
 */
package com.solroria.taskstodo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.solroria.taskstodo.ChangeNotifier;
import com.solroria.taskstodo.R;

/**
 * The collection widget: a scrolling list of the tasks of the widget's task-list view, whose rows
 * TaskWidgetFactory builds through TaskWidgetService, with the buttons chosen in the
 * configurator.
 */
public class TaskWidgetHC extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The data-updated action stops here and is never passed to the base provider; any other
        // action goes to the AppWidgetProvider dispatch, which calls onUpdate.
        if (ChangeNotifier.ACTION_DATA_UPDATED.equals(intent.getAction())) {
            if (ChangeNotifier.wasDataUpdated(intent)) {
                final AppWidgetManager gm = AppWidgetManager.getInstance(context);
                // Reloads the rows of every placed instance of the runtime provider class, not
                // just one id.
                gm.notifyAppWidgetViewDataChanged(gm.getAppWidgetIds(new ComponentName(context, getClass())), R.id.TaskList);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.task_widget_hc);
        views.setInt(R.id.TaskWidgetHC, "setBackgroundColor",
                TaskWidgetConfiguratorActivity.isLightTheme(context, appWidgetId) ? Color.WHITE : Color.BLACK);

        final Intent serviceIntent = new Intent(context, TaskWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // the data makes the intent, and so the factory, one per widget
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.TaskList, serviceIntent);
        views.setEmptyView(R.id.TaskList, R.id.EmptyView);
        // Clicks on rows are merged into this template, so one pending intent serves every row of
        // this widget.
        views.setPendingIntentTemplate(R.id.TaskList, WidgetActionReceiver.getActionPendingIntent(context, appWidgetId));
        views.setOnClickPendingIntent(R.id.TaskWidgetHC, WidgetActionReceiver.getFillInBroadcast(context, appWidgetId));

        // Each button's visibility follows its configurator setting, while its click intent is set
        // whether or not the button is shown.
        views.setViewVisibility(R.id.WidgetConfigurationButton,
                TaskWidgetConfiguratorActivity.isSettingsShown(context, appWidgetId) ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(R.id.WidgetConfigurationButton,
                WidgetActionReceiver.getConfigBroadcast(context, TaskWidgetConfiguratorActivity.class, appWidgetId));
        views.setViewVisibility(R.id.SyncButton,
                TaskWidgetConfiguratorActivity.isSyncShown(context, appWidgetId) ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(R.id.SyncButton, WidgetActionReceiver.getSyncBroadcast(context, appWidgetId));
        views.setViewVisibility(R.id.NewSpeechButton,
                TaskWidgetConfiguratorActivity.isNewTaskSpeechShown(context, appWidgetId) ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(R.id.NewSpeechButton, WidgetActionReceiver.getVoiceBroadcast(context, appWidgetId));
        views.setViewVisibility(R.id.NewTextButton,
                TaskWidgetConfiguratorActivity.isNewTaskTextShown(context, appWidgetId) ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(R.id.NewTextButton, WidgetActionReceiver.getNewTaskBroadcast(context, appWidgetId));

        appWidgetManager.updateAppWidget(appWidgetId, views);
        // After replacing the layout the list is told to reload, so the factory queries again even
        // when the adapter intent is unchanged.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.TaskList);
    }
}
