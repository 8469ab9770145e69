package com.solroria.taskstodo.sync.toodledo.adapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the Toodledo sync adapter to the system's sync manager; one adapter serves the process.
 */
public class ToodledoSyncService extends Service {
    private static ToodledoSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (ToodledoSyncService.class) {
            if (syncAdapter == null) {
                syncAdapter = new ToodledoSyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
