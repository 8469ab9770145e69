/*
 * Holds the state of one Toodledo sync: the HTTP client, the account info fetched at start-up, and
 * timestamps kept in the Android account's user data between syncs. The constructor probes the
 * account over HTTPS and falls back to HTTP on error 501, then loads the previous sync's start and
 * end before saveSyncState can overwrite them. getKey hands the client the auth token and turns
 * the authenticator's marker tokens into exceptions. clearSyncState resets every stored timestamp
 * to 0 and unlinks all tasks and categories from Toodledo.
 */
package com.solroria.taskstodo.sync.toodledo.adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.SyncResult;

import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.sync.SyncContext;
import com.solroria.taskstodo.sync.toodledo.authenticator.EmptyPasswordException;
import com.solroria.taskstodo.sync.toodledo.authenticator.ToodledoAuthenticator;
import com.solroria.toodledo.AccountApi;
import com.solroria.toodledo.AccountInfo;
import com.solroria.toodledo.ApiRequester;
import com.solroria.toodledo.ClientCallback;
import com.solroria.toodledo.SyncException;
import com.solroria.toodledo.ToodledoHttpClient;
import com.solroria.util.IoUtils;
import com.solroria.util.Logger;

import java.io.IOException;

import org.json.JSONException;

/** Models the current synchronisation session with the Toodledo service. */
public final class ToodledoSyncSession extends SyncContext implements ClientCallback {
    final ApiRequester client;
    final AccountInfo accountInfo;
    /**
     * Start of the previous sync in epoch milliseconds, 0 if none was saved; FolderSync compares
     * category change times against it.
     */
    final long lastSyncStart;
    /**
     * End of the previous sync, read once here; FolderSync.updateRemote calls getLastSyncEnd
     * instead, which reads the stored value again.
     */
    final long lastSyncEnd;
    /**
     * Saved by saveSyncState as the next session's lastSyncStart, so changes made while this sync
     * runs count as newer on the next sync.
     */
    final long syncStartTime;

    public ToodledoSyncSession(Context context, Account account, String authority, SyncResult result) throws AuthenticatorException, SyncException, JSONException {
        super(context, account, authority, result);
        // The client is given this session as its ClientCallback, the interface getKey implements.
        this.client = new ToodledoHttpClient(this, context);

        // try to use https. If an account has toodledo pro this should work. Otherwise
        // an error is returned with error code 501 which we catch and use http afterwards.
        AccountInfo info;
        try {
            // isUsingHttps still holds the previous choice, or true on the first run, so the first
            // request tries HTTPS.
            info = AccountApi.getAccountInfo(client, isUsingHttps());
            // After a successful call, HTTPS stays on only for pro accounts; a non-pro account
            // switches to HTTP for later requests.
            setHttpsEnabled(info.pro == 1);
        } catch (SyncException e) {
            if (e.code == 501) {
                Logger.warn("Tried to use https for Toodledo. Account is apparently not a pro account. Using http instead.");
                info = AccountApi.getAccountInfo(client, false);
                setHttpsEnabled(false);
            } else {
                throw e;
            }
        }
        accountInfo = info;
        // A null result ends session creation as an authenticator failure.
        if (accountInfo == null) throw new AuthenticatorException("could not no retrieve the toodledo account info");
        String lastSync = accountManager.getUserData(account, "com.solroria.taskstodo.toodledo.start_of_last_sync");
        // Parsed before syncStartTime is set and before saveSyncState overwrites the stored value.
        this.lastSyncStart = lastSync == null ? 0L : Long.parseLong(lastSync);
        this.lastSyncEnd = getLastSyncEnd();
        this.syncStartTime = System.currentTimeMillis();
    }

    private void setHttpsEnabled(boolean value) {
        accountManager.setUserData(account, "com.solroria.taskstodo.toodledo.use_https", "" + value);
    }

    public final boolean isUsingHttps() {
        String value = accountManager.getUserData(account, "com.solroria.taskstodo.toodledo.use_https");
        // An unset value counts as true, which makes HTTPS the first thing tried.
        return value == null ? true : Boolean.parseBoolean(value);
    }

    @Override
    public final String getKey() throws AuthenticatorException, OperationCanceledException, SyncException, IOException {
        // May block while the authenticator produces the token; the true argument asks the account
        // manager to notify the user on an authentication failure.
        String key = accountManager.blockingGetAuthToken(account, "com.solroria.taskstodo.toodledo.key", true);

        // A null key means no password. A key starting with __AUTHENTICATION_ERROR__, 24
        // characters, carries the authenticator's error text after that prefix.
        // __EXCESSIVE_TOKENS__ is reported as Toodledo error 7, which the adapter answers with a
        // quota notice and a 15-minute delay.
        if (key == null)
            throw new EmptyPasswordException("could not no retrieve the toodledo key");
        else if (key.startsWith("__AUTHENTICATION_ERROR__"))
            throw new AuthenticatorException(key.substring(24), toodledoError(key.substring(24)));
        else if ("__EXCESSIVE_TOKENS__".equals(key))
            throw new SyncException(7, "Excessive Tokens");
        return key;
    }

    /** The Toodledo error (e.g. 12, wrong login) that the authenticator's stack trace starts with, else null. */
    private static SyncException toodledoError(String trace) {
        // For "com.solroria.toodledo.SyncException: 12: wrong login", the number between the class
        // prefix and the next colon, 12, becomes the code and the whole text the message; text
        // without the prefix yields null.
        final String named = SyncException.class.getName() + ": ";
        return !trace.startsWith(named) ? null : new SyncException(
                Integer.parseInt(trace.substring(named.length(), trace.indexOf(':', named.length()))), trace);
    }

    @Override
    public final void resetSyncState() {
        // Only the stored key is invalidated; the sync timestamps are left as they are.
        ToodledoAuthenticator.invalidateKey(context, account);
    }

    public final long getLastEditFolder() {
        String timestamp = accountManager.getUserData(account, "com.solroria.taskstodo.toodledo.last_edit_folder");
        // A missing value reads as 0, so any positive server timestamp counts as a change.
        return timestamp == null ? 0L : Long.parseLong(timestamp);
    }

    public final long getLastEditTask() {
        String timestamp = accountManager.getUserData(account, "com.solroria.taskstodo.toodledo.last_edit_task");
        return timestamp == null ? 0L : Long.parseLong(timestamp);
    }

    public final long getLastDeleteTask() {
        String timestamp = accountManager.getUserData(account, "com.solroria.taskstodo.toodledo.last_delete_task");
        return timestamp == null ? 0L : Long.parseLong(timestamp);
    }

    public final long getLastSyncEnd() {
        String lastSync = accountManager.getUserData(account, "com.solroria.taskstodo.toodledo.end_of_last_sync");
        return lastSync == null ? 0L : Long.parseLong(lastSync);
    }

    @Override
    public final void saveSyncState() {
        // These are the server timestamps read at session start, so server edits made during this
        // sync, this sync's own pushes included, still count as new next time.
        accountManager.setUserData(account, "com.solroria.taskstodo.toodledo.last_edit_folder", "" + accountInfo.lastEditFolder);
        accountManager.setUserData(account, "com.solroria.taskstodo.toodledo.last_edit_task", "" + accountInfo.lastEditTask);
        accountManager.setUserData(account, "com.solroria.taskstodo.toodledo.last_delete_task", "" + accountInfo.lastDeleteTask);
        accountManager.setUserData(account, "com.solroria.taskstodo.toodledo.start_of_last_sync", "" + syncStartTime);
        // The end time is taken at the moment the state is saved.
        accountManager.setUserData(account, "com.solroria.taskstodo.toodledo.end_of_last_sync", "" + System.currentTimeMillis());
    }

    public static void clearSyncState(Context context, Account account) {
        if (account != null) {
            AccountManager manager = AccountManager.get(context);
            // Zero makes every server timestamp count as new on the next sync.
            manager.setUserData(account, "com.solroria.taskstodo.toodledo.last_edit_folder", "0");
            manager.setUserData(account, "com.solroria.taskstodo.toodledo.last_edit_task", "0");
            manager.setUserData(account, "com.solroria.taskstodo.toodledo.last_delete_task", "0");
            manager.setUserData(account, "com.solroria.taskstodo.toodledo.start_of_last_sync", "0");
            manager.setUserData(account, "com.solroria.taskstodo.toodledo.end_of_last_sync", "0");
        }

        TaskDatabase db = null;
        try {
            db = TaskDatabase.getInstance(context);
            // Clearing these columns drops every task's and category's link to Toodledo; this runs
            // even when account is null.
            TaskDatabase.execSql("update T_TASK set A_TOODLEDOSYNCED  = null", new Object[0]);
            TaskDatabase.execSql("update T_CATEGORY set A_TOODLEDOID  = null", new Object[0]);
        } finally {
            // The database obtained above is closed even if an update fails.
            IoUtils.closeQuietly(db);
        }
    }
}
