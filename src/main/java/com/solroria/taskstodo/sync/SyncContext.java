package com.solroria.taskstodo.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SyncResult;

import com.solroria.taskstodo.database.TaskDatabase;

import java.io.Closeable;

/**
 * State of one sync run of an account. While it runs, local changes made by the sync do not request another
 * sync.
 */
public abstract class SyncContext implements Closeable {
    public final Context context;
    public final Account account;
    public final AccountManager accountManager;
    public final SyncResult syncResult;
    public final TaskDatabase taskDatabase;
    protected final String authority;
    private volatile boolean canceled = false;
    private boolean closed = false;

    protected SyncContext(Context context, Account account, String authority, SyncResult syncResult) {
        this.context = context;
        this.account = account;
        this.authority = authority;
        this.syncResult = syncResult;
        this.accountManager = AccountManager.get(context);
        this.taskDatabase = TaskDatabase.getInstance(context);
    }

    public static String describe(Account account, String authority) {
        return (account == null ? "no account" : account.name + " (" + account.type + ")") + " / " + authority;
    }

    public String getDescription() {
        return describe(account, authority);
    }

    /** Called before the sync work, on the sync thread. */
    public void start() {
        TaskDatabase.setSyncToNet(false);
    }

    /** Called after a sync that was not canceled: stores the sync state. */
    public void commit() {
        saveSyncState();
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TaskDatabase.setSyncToNet(true);
            taskDatabase.close();
        }
    }

    /** Stores what the next sync needs to know, e.g. the time of this one. */
    public abstract void saveSyncState();

    /** Forgets the sync state, so the next sync compares everything again. */
    public abstract void resetSyncState();
}
