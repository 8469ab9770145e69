/*
 * Runs one Toodledo sync for the Android sync framework. createSession builds the session, turning
 * login, server and parse failures into notifications and a null result; performSync then syncs
 * folders first and tasks after. The task phase applies server-side deletions locally, pushes
 * local deletions, alternates pulling server edits and pushing local edits until a round pushes
 * nothing, and finally pushes new tasks, returning early whenever the session is canceled. Errors
 * from either stage go through handleToodledoError, which picks a notification per Toodledo error
 * code and, for some codes, a 15-minute delay before the next sync.
 */
package com.solroria.taskstodo.sync.toodledo.adapter;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;

import com.solroria.errorreport.CrashReporter;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.sync.BaseSyncAdapter;
import com.solroria.taskstodo.sync.SyncContext;
import com.solroria.taskstodo.sync.toodledo.authenticator.AuthenticatorActivity;
import com.solroria.taskstodo.sync.toodledo.authenticator.EmptyPasswordException;
import com.solroria.taskstodo.sync.toodledo.ToodledoSettings;
import com.solroria.toodledo.SyncException;
import com.solroria.toodledo.TaskApi;
import com.solroria.util.Logger;

import java.util.List;

import org.json.JSONException;

/**
 * Sync adapter that synchronizes tasks from Toodledo with local tasks.
 */
public final class ToodledoSyncAdapter extends BaseSyncAdapter {
    public ToodledoSyncAdapter(Context context) {
        super(context);
    }

    @Override
    protected final Account getSyncAccount() {
        return ToodledoSettings.getSyncAccount(context);
    }

    @Override
    protected final int getSyncNotificationId() {
        return R.drawable.ic_action_reload;
    }

    @Override
    protected final int getErrorNotificationId() {
        return R.id.CategoryDue;
    }

    @Override
    protected final SyncContext createSession(Context context, Account account, String authority, SyncResult syncResult) throws AuthenticatorException {
        // Returns null instead of throwing for every handled failure; only an
        // AuthenticatorException without a SyncException cause escapes.
        return startSession(context, account, authority, syncResult);
    }

    private ToodledoSyncSession startSession(Context context, Account account, String authority, SyncResult syncResult) throws AuthenticatorException {
        try {
            return new ToodledoSyncSession(context, account, authority, syncResult);
        } catch (EmptyPasswordException e) {
            // The empty-password case is only logged; no notification is shown.
            Logger.error("Terminating sync for " + SyncContext.describe(account, authority) + " due to an empty password error", e);
        } catch (AuthenticatorException e) {
            // An authenticator failure whose cause is a Toodledo error, as built by
            // ToodledoSyncSession.getKey, is reported like any other Toodledo error; other
            // authenticator failures propagate.
            if (e.getCause() instanceof SyncException)
                handleToodledoError((SyncException) e.getCause());
            else
                throw e;
        } catch (SyncException e) {
            // Counted on this sync's result: the session field is still null or an older session.
            syncResult.stats.numIoExceptions++;
            Logger.error("Terminating sync for " + SyncContext.describe(account, authority) + " due to a toodledo error", e);
            // handleToodledoError runs first and, for codes 500 and 7, also calls setRepeatDelay;
            // the lines after it put the same 15 minutes directly on delayUntil, which counts
            // seconds since the epoch, e.g. now 1000000 gives 1000900.
            handleToodledoError(e);
            // setRepeatDelay needs the session, which is not there yet: the delay goes on this sync's result.
            if (e.code == 500 || e.code == 7)
                syncResult.delayUntil = System.currentTimeMillis() / 1000 + 15 * 60;
        } catch (JSONException e) {
            // Parse failures are counted, shown to the user and saved as a crash report.
            syncResult.stats.numParseExceptions++;
            Logger.error("Terminating sync for " + SyncContext.describe(account, authority) + " due to a parsing error", e);
            showErrorNotification(R.string.adapter_terminated_parsing, e.getMessage());
            CrashReporter.saveReport(context, e);
        }
        // Reached only after a handled failure.
        return null;
    }

    @Override
    public final void performSync(Account account, String authority) throws AuthenticatorException {
        try {
            // Folders are synced before tasks, using the session field set up by createSession;
            // the local variable below shadows that field for the rest of the method.
            new FolderSync((ToodledoSyncSession) session).sync();
            ToodledoSyncSession session = (ToodledoSyncSession) this.session;
            if (session.isCanceled())
                return;

            Logger.info("Started task sync");

            // check if the server has already new deleted tasks since the last sync
            if (session.accountInfo.lastDeleteTask > session.getLastDeleteTask()) {
                // request the changed items from the server and retrieve which tasks have been deleted
                Logger.info("Syncing deleted tasks: Toodledo -> Tasks To Do");
                // Asks only for deletions after the saved delete time; the loop then deletes the
                // first local task with each reported id, and ids unknown locally are just logged.
                TaskApi.DeletedResult result = TaskApi.getDeletedTasks(session.client, session.isUsingHttps(), session.getLastDeleteTask());
                Logger.debug("The server reported " + result.toodledoIds.size() + " deleted tasks");
                for (Long toodledoId : result.toodledoIds) {
                    List<Task> localTasks = session.taskDatabase.queryByToodledoId(toodledoId).readAllTasks(true);
                    if (localTasks.isEmpty()) {
                        Logger.debug("Could not delete toodledo task " + toodledoId + " deleted on toodledo since it could not be found locally");
                    } else {
                        Task localTask = localTasks.get(0);
                        session.taskDatabase.deleteTask(localTask, TaskDatabase.SyncTarget.Toodledo);
                        Logger.debug("Deleted task " + localTask.getId() + " / " + localTask.getTitle() + " since it has been deleted on toodledo");
                        session.syncResult.stats.numDeletes++;
                    }
                }
            } else {
                Logger.info("Server has no deleted tasks");
            }
            // Cancellation is checked between phases; returning here skips the remaining phases
            // without reporting an error.
            if (session.isCanceled())
                return;

            // Local deletions are pushed only after the server's deletions have been applied
            // locally.
            ToodledoTaskSync.pushDeletedTasks(session);

            // Becomes true when a round pushed changes; that forces the next round to pull even if
            // the server's edit time looked unchanged, and the loop stops after a round that
            // pushed nothing.
            boolean hasPushedItems = false;
            do {
                // The first round pulls only when the server's task edit time is newer than the
                // saved one, e.g. server 500 against saved 400 pulls, while 400 against 400 skips.
                if (!hasPushedItems && session.accountInfo.lastEditTask <= session.getLastEditTask()) {
                    Logger.info("Server has no changed tasks");
                } else {
                    // The pull's result replaces the flag before the push result is OR-ed in
                    // below.
                    hasPushedItems = ToodledoTaskSync.pullRemoteChanges(session);
                    if (session.isCanceled())
                        return;
                }

                hasPushedItems |= ToodledoTaskSync.pushLocallyEditedTasks(session);
                if (session.isCanceled())
                    return;
            } while (hasPushedItems);
            // New tasks are pushed once, after the edit rounds have settled.
            ToodledoTaskSync.pushNewTasks(session);

            Logger.info("Finished task sync");
        } catch (EmptyPasswordException e) {
            Logger.error("Terminating sync for " + SyncContext.describe(account, authority) + " due to an empty password error", e);
        } catch (AuthenticatorException e) {
            if (e.getCause() instanceof SyncException)
                handleToodledoError((SyncException) e.getCause());
            else
                throw e;
        } catch (SyncException e) {
            // The session field may be null when no session was created, so the counter is only
            // updated when one exists.
            if (session != null)
                ((ToodledoSyncSession) session).syncResult.stats.numIoExceptions++;
            Logger.error("Terminating sync for " + SyncContext.describe(account, authority) + " due to a toodledo error", e);
            handleToodledoError(e);
        } catch (JSONException e) {
            if (session != null)
                ((ToodledoSyncSession) session).syncResult.stats.numParseExceptions++;
            Logger.error("Terminating sync for " + SyncContext.describe(account, authority) + " due to a parsing error", e);
            showErrorNotification(R.string.adapter_terminated_parsing, e.getMessage());
            CrashReporter.saveReport(context, e);
        }
    }

    private void handleToodledoError(SyncException e) {
        // Each code picks a notification; codes 500 and 7 also set a 15-minute repeat delay, and
        // codes not listed also save a crash report.
        switch (e.code) {
            case 500: // offline for maintenance
                showErrorNotification(R.string.adapter_toodledo_offline_maintenance, "");
                setRepeatDelay(15 * 60);
                break;
            case 12: { // invalid login data: let the user confirm the credentials
                Account account = ToodledoSettings.getSyncAccount(context);
                Intent intent = new Intent(context, AuthenticatorActivity.class);
                // Passes the account name and the confirmCredentials flag to the authenticator
                // activity that the notification opens.
                intent.putExtra("username", account.name);
                intent.putExtra("confirmCredentials", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                postErrorNotification(R.string.adapter_toodledo_login_data, "", intent);
                break;
            }
            case 2:
                showErrorNotification(R.string.adapter_toodledo_request_quota, e.message);
                break;
            case 7:
                showErrorNotification(R.string.adapter_toodledo_request_quota, e.message);
                setRepeatDelay(15 * 60);
                break;
            default:
                CrashReporter.saveReport(context, e);
                showErrorNotification(R.string.adapter_toodledo_error, e.code + "/" + e.message);
                break;
        }
    }
}
