/*
 * Handles a task alarm broadcast. It reads the notification id extra and takes the matching alarm
 * from the database. It then posts a notification titled with the task and its due text, and
 * tapping it opens TaskActivity for that task. Intents without the id, and ids with no alarm,
 * produce no notification.
 */
package com.solroria.taskstodo.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.ui.task.TaskActivity;
import com.solroria.util.Logger;

/**
 * Receives a task's alarm (see TaskAlarm.schedule), takes it from the task, so its label turns
 * inactive, and shows a notification that opens the task. An alarm whose task is gone shows nothing.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "alarms";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The default -1 marks a missing extra; such an intent is ignored.
        final long notificationId = intent.getLongExtra("com.solroria.taskstodo.AlarmNotificationID", -1L);
        if (notificationId == -1L)
            return;
        final TaskAlarm taskAlarm = TaskDatabase.takeAlarmForNotification(context, notificationId);
        // Null when no alarm is found for this notification id; this is logged and nothing is
        // shown.
        if (taskAlarm == null) {
            Logger.info("No task for alarm " + notificationId);
            return;
        }
        // Long.hashCode folds the 64-bit id to an int as value ^ (value >>> 32). For example, 5
        // stays 5, while 4294967297 becomes 0. The same int serves as the pending-intent request
        // code and the notification id, so a later alarm with the same folded id replaces this
        // notification.
        final int id = Long.valueOf(notificationId).hashCode();

        final Intent open = new Intent(context, TaskActivity.class);
        // NEW_TASK is needed because a receiver context has no activity task. CLEAR_TOP with
        // SINGLE_TOP reuses a running TaskActivity instead of stacking another one.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // TaskActivity receives the task id under this extra key to open that task.
        open.putExtra("ITEM_TO_EDIT_ID", taskAlarm.task.getId());

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code, so the notification opens the current task.
        final Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle(taskAlarm.task.getTitle())
                .setContentText(context.getString(R.string.Alarm_Due, taskAlarm.task.getDueText(context)))
                .setContentIntent(PendingIntent.getActivity(context, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true);
        // Notification channels exist from API 26 onward. Creating a channel again with the same
        // id keeps the settings the user has changed.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.Alarm_Channel), NotificationManager.IMPORTANCE_HIGH));
            builder.setChannelId(CHANNEL_ID);
        }
        manager.notify(id, builder.build());
    }
}
