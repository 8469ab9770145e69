package com.solroria.taskstodo.sync.toodledo;

import android.accounts.AccountManager;
import android.app.Activity;

/**
 * Starts the system's add-account flow for a Toodledo account; the login screen comes from the authenticator.
 */
public final class ToodledoAccountConfigurator {
    private ToodledoAccountConfigurator() {
    }

    public static void createAccount(final Activity activity) {
        AccountManager.get(activity).addAccount("com.solroria.taskstodo.toodledo.account",
                "com.solroria.taskstodo.toodledo.key", null, null, activity, new AccountCreatedCallback(activity), null);
    }
}
