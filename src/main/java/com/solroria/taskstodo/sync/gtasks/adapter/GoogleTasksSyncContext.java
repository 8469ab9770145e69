package com.solroria.taskstodo.sync.gtasks.adapter;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.SyncResult;
import android.preference.PreferenceManager;

import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.sync.SyncContext;
import com.solroria.util.IoUtils;

import java.io.IOException;
import java.util.List;

/**
 * One sync run with Google Tasks: the API client with the account's token, and the sync state. The
 * start time of the last committed sync is kept in the default SharedPreferences.
 */
public final class GoogleTasksSyncContext extends SyncContext {

    /** The auth token type (OAuth 2 scope) of the Tasks API. */
    public static final String AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/tasks";
    private static final String START_OF_LAST_SYNC = "gTasksStartOfLastSync";

    final GoogleTasksApi api;
    final String authToken;
    private final long startOfLastSync;
    private final long syncStartTime;
    /** The id of the remote default list, set by the task list sync. */
    String defaultListId;

    public GoogleTasksSyncContext(Context context, Account account, String authority, SyncResult syncResult)
            throws AuthenticatorException, OperationCanceledException, IOException {
        super(context, account, authority, syncResult);
        this.authToken = accountManager.blockingGetAuthToken(account, AUTH_TOKEN_TYPE, true);
        if (authToken == null) {
            throw new AuthenticatorException("No Google Tasks token for " + account.name);
        }
        this.api = new GoogleTasksApi(authToken);
        this.startOfLastSync = PreferenceManager.getDefaultSharedPreferences(context).getLong(START_OF_LAST_SYNC, 0L);
        this.syncStartTime = System.currentTimeMillis();
    }

    /** @return the start of the last committed sync in epoch ms, 0 if there was none */
    public long getStartOfLastSync() {
        return startOfLastSync;
    }

    /**
     * The category for tasks without one: the default category if it has a task list, else the
     * category of the remote default list.
     */
    Category getDefaultCategory() {
        final List<Category> defaults = taskDatabase.queryDefaultCategory().readAll();
        if (!defaults.isEmpty() && defaults.get(0).getGTasksId() != null) {
            return defaults.get(0);
        }
        final List<Category> categories = taskDatabase.findCategoryByListId(defaultListId).readAll();
        return categories.isEmpty() ? null : categories.get(0);
    }

    @Override
    public void saveSyncState() {
        // The start time is saved, so that changes made while this sync ran are looked at again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(START_OF_LAST_SYNC, syncStartTime).commit();
    }

    @Override
    public void resetSyncState() {
        resetSyncState(context);
    }

    /**
     * The next sync compares all tasks again and matches the categories with the task lists anew.
     */
    public static void resetSyncState(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(START_OF_LAST_SYNC, 0L).commit();
        TaskDatabase db = null;
        try {
            db = TaskDatabase.getInstance(context);
            TaskDatabase.execSql("update T_TASK set A_GTASKSSYNCED = null", new Object[0]);
            TaskDatabase.execSql("update T_CATEGORY set A_GTASKSID = null", new Object[0]);
        } finally {
            IoUtils.closeQuietly(db);
        }
    }
}
