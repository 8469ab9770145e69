/*
 * Removes a Toodledo account when the user confirms in a dialog. The account's periodic sync is
 * stopped and its sync state cleared first, then the account manager is asked to remove it. Once
 * the removal finishes, a callback drops the stored "toodledoCreateRemoveAccount" preference,
 * tells the sync provider that the accounts changed, and refreshes the preference screen.
 */
package com.solroria.taskstodo.sync.toodledo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.solroria.taskstodo.sync.AddPeriodicSyncWrapper;
import com.solroria.taskstodo.sync.SyncAccountType;
import com.solroria.taskstodo.sync.SyncProvider;
import com.solroria.taskstodo.sync.toodledo.adapter.ToodledoSyncSession;
import com.solroria.util.Logger;

/**
 * Removes the Toodledo account once the user confirms: its periodic sync and sync state go with it.
 */
final class RemoveAccountClickListener implements DialogInterface.OnClickListener {
    private final AccountManager accountManager;
    private final Account account;
    private final Activity activity;
    /**
     * The screen to refresh once the account is gone.
     */
    private final ToodledoPreferences preferences;

    RemoveAccountClickListener(final AccountManager accountManager, final Account account, final Activity activity,
            final ToodledoPreferences preferences) {
        this.accountManager = accountManager;
        this.account = account;
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Sync is torn down before the account is removed, so no scheduled sync runs for an
        // account that is disappearing.
        AddPeriodicSyncWrapper.removePeriodicSync(activity, SyncAccountType.Toodledo, account);
        ToodledoSyncSession.clearSyncState(activity, account);
        // Removal is asynchronous. Because the handler is null, the callback is posted on the main
        // thread, which is where the preference and screen updates below are meant to run.
        accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
            @Override
            public void run(final AccountManagerFuture<Boolean> future) {
                Logger.info("Removed account " + account.name);
                PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("toodledoCreateRemoveAccount")
                        .commit();
                SyncProvider.notifyAccountsChanged(activity);
                preferences.refresh(activity);
            }
        }, null);
    }
}
