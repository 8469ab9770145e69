/*
 * Hands the sync manager the binder of one GTasksSyncAdapter. The adapter is made with the
 * application context on the first onCreate and shared by all later instances through the static
 * field.
 */
package com.solroria.taskstodo.sync.gtasks.adapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the Google Tasks sync adapter for the sync manager (res/xml/gtasks_syncadapter.xml).
 */
public final class GTasksSyncService extends Service {
    private static GTasksSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The class lock keeps concurrent onCreate calls from building two adapters.
        synchronized (GTasksSyncService.class) {
            if (syncAdapter == null) {
                syncAdapter = new GTasksSyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
