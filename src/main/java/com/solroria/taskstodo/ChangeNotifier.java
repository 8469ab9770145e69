/*
 * Broadcasts a single in-app "data updated" intent after a task, category or task list view
 * changes, provided the caller passes active. Receivers recognize such an intent with
 * wasDataUpdated.
 */
package com.solroria.taskstodo;

import android.content.Context;
import android.content.Intent;

import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskList;

/**
 * Tells the app's widgets that tasks, categories or task list views changed, by the broadcast
 * com.solroria.taskstodo.DataUpdated. Nothing is sent while notifications are switched off.
 */
public final class ChangeNotifier {
    public static final String ACTION_DATA_UPDATED = "com.solroria.taskstodo.DataUpdated";
    /**
     * Holds the same string as the action, but it is used as a boolean extra key.
     */
    private static final String EXTRA_DATA_UPDATED = "com.solroria.taskstodo.DataUpdated";

    private ChangeNotifier() {
    }

    /**
     * The item itself is not used; all three overloads send the same broadcast.
     */
    public static void notifyChanged(Context context, Task task, boolean active) {
        send(context, active);
    }

    public static void notifyChanged(Context context, Category category, boolean active) {
        send(context, active);
    }

    public static void notifyChanged(Context context, TaskList taskList, boolean active) {
        send(context, active);
    }

    /**
     * True only for an intent carrying the extra set to true; a null intent or one without the
     * extra gives false.
     */
    public static boolean wasDataUpdated(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_DATA_UPDATED, false);
    }

    private static void send(Context context, boolean active) {
        // Nothing is sent when active is false or when there is no context.
        if (active && context != null) {
            final Intent intent = new Intent(ACTION_DATA_UPDATED);
            // Restricting the intent to this package delivers it only to this app's receivers.
            intent.setPackage(context.getPackageName());
            intent.putExtra(EXTRA_DATA_UPDATED, true);
            context.sendBroadcast(intent);
        }
    }
}
