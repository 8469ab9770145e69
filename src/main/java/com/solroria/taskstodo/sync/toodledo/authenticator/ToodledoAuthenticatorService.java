/*
 * Binds the system's account manager to the Toodledo authenticator. A new authenticator is created
 * in onCreate, and onBind returns its binder, so onBind needs onCreate to have run first.
 */
package com.solroria.taskstodo.sync.toodledo.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the Toodledo account authenticator to the system's account manager.
 */
public class ToodledoAuthenticatorService extends Service {
    private ToodledoAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new ToodledoAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
