package com.solroria.taskstodo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solroria.taskstodo.database.TaskDatabase;

/**
 * Sets the tasks' alarms again when the device has started (the system drops them) and when the
 * app starts.
 */
public class ReceiverSysStart extends BroadcastReceiver {

    public static void init(App app) {
        TaskDatabase.syncAlarms(app);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            TaskDatabase.syncAlarms(context);
    }
}
