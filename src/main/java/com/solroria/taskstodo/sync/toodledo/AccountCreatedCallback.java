/*
 * Handles the result of an Android account-creation request for the Toodledo sync account. It
 * stores the new account's name in the default shared preferences and resets the stored sync state
 * of whichever account ToodledoSettings then selects. It then enables sync for that account,
 * notifies account listeners and opens the Toodledo account setup. A cancelled request is only
 * logged; any other exception is saved as a crash report.
 */
package com.solroria.taskstodo.sync.toodledo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.solroria.errorreport.CrashReporter;
import com.solroria.taskstodo.sync.SyncAccountType;
import com.solroria.taskstodo.sync.SyncEntryImpl;
import com.solroria.taskstodo.sync.SyncProvider;
import com.solroria.taskstodo.sync.toodledo.adapter.ToodledoSyncSession;
import com.solroria.util.Logger;
import com.solroria.util.StringUtils;

/**
 * Callback called by The Android Account Manager as soon as the account has
 * been created.
 */
final class AccountCreatedCallback implements AccountManagerCallback<Bundle>
{
	/**
	 * Activity.
	 */
	private final Activity activity;

	/**
	 * {@code true} if after account creation a sync shall be triggered.
	 */
	private final boolean triggerSync;

	/**
	 * Constructs a new callback.
	 * 
	 * @param activity
	 *            Current activity.
	 */
	AccountCreatedCallback(final Activity activity)
	{
		this.activity = activity;
		// Set by the only constructor, so the account setup is always shown after a successful
		// creation.
		this.triggerSync = true;
	}

	@Override
	public void run(final AccountManagerFuture<Bundle> future)
	{
		try
		{
			// Blocks until the account manager finishes, and throws OperationCanceledException
			// when the user cancels, which is caught below.
			Bundle result = future.getResult();

			final String name = result.getString(AccountManager.KEY_ACCOUNT_NAME);
			final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (!StringUtils.isEmpty(name))
			{
				// ToodledoSettings.getSyncAccount reads this key to prefer the named account;
				// removing it for an empty name makes selection fall back to its other rules.
				editor.putString("toodledoCreateRemoveAccount", name);
			}
			else
			{
				editor.remove("toodledoCreateRemoveAccount");
			}
			// commit writes synchronously, so the new name is already visible when getSyncAccount
			// reads it on the next step.
			editor.commit();

			Account account = ToodledoSettings.getSyncAccount(activity);
			ToodledoSyncSession.clearSyncState(activity, account);

			Logger.info("Created account " + name);
			SyncEntryImpl.enableSync(activity, account);
			SyncProvider.notifyAccountsChanged(activity);

			if (triggerSync)
			{
				SyncProvider.getInstance().showAccountSetup(activity, SyncAccountType.Toodledo, false);
			}
		}
		catch (OperationCanceledException e)
		{
			Logger.debug("Create account canceled");
		}
		catch (Exception e)
		{
			CrashReporter.saveReport(activity, e);
		}
	}
}
