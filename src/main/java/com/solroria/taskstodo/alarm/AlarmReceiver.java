package com.solroria.taskstodo.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solroria.taskstodo.database.TaskDatabase;

/**
 * Receives a task's alarm (see TaskAlarm.schedule) and takes it from the task, so its label turns
 * inactive.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final long notificationId = intent.getLongExtra("com.solroria.taskstodo.AlarmNotificationID", -1L);
        if (notificationId != -1L)
            TaskDatabase.takeAlarmForNotification(context, notificationId);
    }
}
