/*
 * Implements the SyncProvider entry points for two services, Toodledo and Google Tasks, each
 * represented by an Android Account read from its settings class. Whether accounts exist decides
 * sync support and the list of account types. addAccount and showAccountSetup start a manual sync
 * for each existing account after a background reachability check; when no account exists,
 * showAccountSetup instead opens the matching configurator or a dialog for choosing one.
 * enableSync turns on automatic sync and periodic scheduling through AddPeriodicSyncWrapper, and
 * removeAccount clears the stored sync state for each type.
 */
package com.solroria.taskstodo.sync;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.taskstodo.sync.gtasks.GTasksAccountConfigurator;
import com.solroria.taskstodo.sync.gtasks.GTasksAccountSettings;
import com.solroria.taskstodo.sync.gtasks.adapter.GoogleTasksSyncContext;
import com.solroria.taskstodo.sync.gtasks.adapter.GoogleTasksApi;
import com.solroria.taskstodo.sync.toodledo.ToodledoAccountConfigurator;
import com.solroria.taskstodo.sync.toodledo.ToodledoSettings;
import com.solroria.taskstodo.sync.toodledo.adapter.ToodledoSyncSession;
import com.solroria.taskstodo.sync.toodledo.authenticator.Workaround34880;
import com.solroria.toodledo.ToodledoHttpClient;
import com.solroria.util.Network;

import java.util.ArrayList;
import java.util.List;

public class SyncEntryImpl extends SyncProvider {
	@Override
	public final boolean isSyncSupported(final Context context) {
		// True as soon as either service has a configured account.
		return ToodledoSettings.getSyncAccount(context) != null || GTasksAccountSettings.getAccount(context) != null;
	}

	@Override
	public final List<SyncAccountType> getAccounts(final Context context) {
		List<SyncAccountType> types = new ArrayList<SyncAccountType>();

		// When both accounts exist, Toodledo is listed before Google Tasks.
		if (ToodledoSettings.getSyncAccount(context) != null) types.add(SyncAccountType.Toodledo);
		if (GTasksAccountSettings.getAccount(context) != null) types.add(SyncAccountType.GTasks);

		return types;
	}

	@Override
	public final void addAccount(final Context context, final SyncAccountType type) {
		Account account;
		// Switching on a null type throws NullPointerException. NotSpecified falls to default,
		// which syncs Toodledo and then Google Tasks.
		switch (type) {
			case GTasks:
				account = GTasksAccountSettings.getAccount(context);
				if (account != null) SyncEntryImpl.runSyncWithNetworkCheck(context, account, GoogleTasksApi.getReachabilityUrl());
				break;
			case Toodledo:
				account = ToodledoSettings.getSyncAccount(context);
				if (account != null) SyncEntryImpl.runSyncWithNetworkCheck(context, account, ToodledoHttpClient.getReachabilityUrl());
				break;
			default:
				account = ToodledoSettings.getSyncAccount(context);
				if (account != null) SyncEntryImpl.runSyncWithNetworkCheck(context, account, ToodledoHttpClient.getReachabilityUrl());

				account = GTasksAccountSettings.getAccount(context);
				if (account != null) SyncEntryImpl.runSyncWithNetworkCheck(context, account, GoogleTasksApi.getReachabilityUrl());
				break;
		}
	}

	@Override
	public final void showAccountSetup(final Activity activity, final SyncAccountType type,
			final boolean showAccountConfigurator) {
		// Called for every type, before any of the account lookups below.
		Workaround34880.recoverAccount(activity, true, false);

		Account account;
		switch (type) {
			case GTasks:
				account = GTasksAccountSettings.getAccount(activity);
				// An existing account always gets a sync. The configurator opens only when no
				// account exists and showAccountConfigurator is true.
				if (account != null) {
					SyncEntryImpl.runSyncWithNetworkCheck(activity, account, GoogleTasksApi.getReachabilityUrl());
				} else if (showAccountConfigurator) {
					GTasksAccountConfigurator.start(activity);
				}
				break;
			case Toodledo:
				account = ToodledoSettings.getSyncAccount(activity);
				if (account != null) {
					SyncEntryImpl.runSyncWithNetworkCheck(activity, account, ToodledoHttpClient.getReachabilityUrl());
				} else if (showAccountConfigurator) {
					ToodledoAccountConfigurator.createAccount(activity);
				}
				break;
			default:
				account = ToodledoSettings.getSyncAccount(activity);
				if (account != null) SyncEntryImpl.runSyncWithNetworkCheck(activity, account, ToodledoHttpClient.getReachabilityUrl());

				Account accountGTasks = GTasksAccountSettings.getAccount(activity);
				if (accountGTasks != null) SyncEntryImpl.runSyncWithNetworkCheck(activity, accountGTasks,
						GoogleTasksApi.getReachabilityUrl());

				// The chooser appears only when neither service has an account, whatever
				// showAccountConfigurator is. Item indices follow the array order: 0 starts
				// Toodledo setup and 1 starts Google Tasks setup.
				if (account == null && accountGTasks == null) {
					new AlertDialog.Builder(activity)
							.setTitle(R.string.dialog_select_account_type)
							.setItems(
									new CharSequence[] { activity.getString(R.string.account_label),
											activity.getString(R.string.gtasks_account_label) },
									new DialogInterface.OnClickListener() {
										@Override
										public final void onClick(final DialogInterface dialog, final int index) {
											// Any other index does nothing, and the cancel button
											// only closes the dialog.
											switch (index) {
												case 0:
													ToodledoAccountConfigurator.createAccount(activity);
													break;
												case 1:
													GTasksAccountConfigurator.start(activity);
													break;
											}
										}
									}).setNegativeButton(android.R.string.cancel, null).show();
				}

				break;
		}
	}

	/**
	 * Checks on the AsyncTask's background thread that providerUri is reachable, then requests a
	 * sync flagged SYNC_EXTRAS_MANUAL. The result goes to onPostExecute on the main thread, where
	 * false (unreachable) shows a no-connection toast. A null account returns true, with neither a
	 * sync nor a toast.
	 */
	private static void runSyncWithNetworkCheck(final Context context, final Account account, final String providerUri) {
		final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected final Boolean doInBackground(final Void... params) {
				if (account != null) {
					// Returning early skips the sync request for this call.
					if (!Network.isReachable(context, providerUri)) return false;

					final Bundle bundle = new Bundle();
					// Marks this as a manual sync, unlike the empty bundle that
					// AddPeriodicSyncWrapper passes.
					bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
					ContentResolver.requestSync(account, TasksContentProvider.AUTHORITY, bundle);
				}
				return true;
			}

			@Override
			protected final void onPostExecute(final Boolean successful) {
				if (!successful) Toast.makeText(context, R.string.ToodledoSyncNow_NoNetConnection, Toast.LENGTH_LONG)
						.show();
			}
		};

		// Each call starts its own task. Depending on the platform's default AsyncTask executor,
		// two calls for both services run their checks either in sequence or in parallel.
		task.execute();
	}

	/**
	 * Marks the account as syncable and auto-syncing for the task provider, then registers its
	 * periodic schedule with the interval for its account type.
	 */
	public static void enableSync(final Context context, final Account account) {
		ContentResolver.setIsSyncable(account, TasksContentProvider.AUTHORITY, 1);
		ContentResolver.setSyncAutomatically(account, TasksContentProvider.AUTHORITY, true);

		AddPeriodicSyncWrapper.addPeriodicSync(context, account);
	}

	@Override
	public final void removeAccount(final Context context, final SyncAccountType accountType) {
		// Only clears stored sync state and does not touch periodic schedules. NotSpecified clears
		// both services, and a null type throws NullPointerException at the switch.
		switch (accountType) {
			case GTasks:
				GoogleTasksSyncContext.resetSyncState(context);
				break;
			case Toodledo:
				ToodledoSyncSession.clearSyncState(context, ToodledoSettings.getSyncAccount(context));
				break;
			case NotSpecified:
				GoogleTasksSyncContext.resetSyncState(context);
				ToodledoSyncSession.clearSyncState(context, ToodledoSettings.getSyncAccount(context));
				break;
		}
	}
}
