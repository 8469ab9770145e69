/*
 * Runs Google Tasks sync on the session the base class creates through createSession, a
 * GoogleTasksSyncContext holding the account's token. performSync repeats syncOnce until it
 * finishes or the session is canceled, allowing one restart. syncOnce keeps a fixed order: lists
 * to categories, local deletions, remote changes merged into local tasks, then local edits and new
 * tasks. A 401 answer invalidates the token, and I/O failures reach the caller as IOException.
 */
package com.solroria.taskstodo.sync.gtasks.adapter;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.SyncResult;

import com.google.api.client.http.HttpResponseException;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.sync.BaseSyncAdapter;
import com.solroria.taskstodo.sync.gtasks.GTasksAccountSettings;
import com.solroria.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

/**
 * Syncs the tasks with Google Tasks: task lists with categories, then the tasks deleted locally, the
 * remote changes since the last sync, and the tasks edited or created locally.
 */
public final class GTasksSyncAdapter extends BaseSyncAdapter<GoogleTasksSyncContext> {

    public GTasksSyncAdapter(Context context) {
        super(context);
    }

    @Override
    protected Account getSyncAccount() {
        return GTasksAccountSettings.getAccount(context);
    }

    @Override
    protected GoogleTasksSyncContext createSession(Context context, Account account, String authority, SyncResult syncResult)
            throws AuthenticatorException, OperationCanceledException, IOException {
        return new GoogleTasksSyncContext(context, account, authority, syncResult);
    }

    @Override
    public void performSync(Account account, String authority) throws AuthenticatorException, IOException {
        final GoogleTasksSyncContext ctx = session;
        try {
            // A RestartSyncException means the categories and lists went out of step: match them
            // again and start over, once.
            for (int run = 0; !ctx.isCanceled(); run++) {
                try {
                    syncOnce(ctx);
                    return;
                } catch (RestartSyncException e) {
                    // On the first run the loop simply goes round again. A second restart becomes
                    // a GoogleTasksException, which the outer catch rethrows unchanged because its
                    // cause is not an IOException.
                    if (run > 0) {
                        throw new GoogleTasksException("Sync restarted twice: " + e.getMessage(), e);
                    }
                    Logger.info("Restarting sync: " + e.getMessage());
                }
            }
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // the next sync asks for a new token
                ctx.accountManager.invalidateAuthToken(account.type, ctx.authToken);
            }
            throw e;
        } catch (GoogleTasksException e) {
            // Unwrapping lets the caller see a broken connection as the IOException that
            // performSync declares.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw e;
        }
    }

    private static void syncOnce(GoogleTasksSyncContext ctx) throws RestartSyncException, HttpResponseException {
        TaskListSync.syncTaskLists(ctx);
        TaskSyncOps.removeDeletedTasks(ctx);
        for (RemoteTaskFetcher.CategorizedTask remote : RemoteTaskFetcher.fetchChangedRemoteTasks(ctx)) {
            if (ctx.isCanceled()) {
                return;
            }
            Task task = ctx.taskDatabase.findByGoogleTasksId(remote.task.getId());
            if (task == null) {
                // A remote task that is already deleted and was never known locally is skipped, so
                // no local copy is created.
                if (Boolean.TRUE.equals(remote.task.getDeleted())) {
                    continue;
                }
                // new remote task: merged into a blank local one, which counts as older
                task = new Task();
                task.setChanged(new Date(0));
                // A remote task with a due date is taken as due on the whole day.
                task.setDueWholeDay(remote.task.getDue() != null);
            }
            TaskSyncOps.mergeTask(ctx, remote.task, remote.category, task);
        }
        // Local edits go out only after the remote changes are merged, so tasks changed on both
        // sides are settled first.
        TaskSyncOps.syncEditedTasks(ctx);
        TaskSyncOps.syncNewTasks(ctx);
    }

    @Override
    protected int getSyncNotificationId() {
        return 0x67747331;
    }

    @Override
    protected int getErrorNotificationId() {
        return 0x67747332;
    }
}
