package com.solroria.taskstodo.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solroria.util.AppConfig;
import com.solroria.util.Logger;

import java.util.Collections;
import java.util.List;

/**
 * Singleton entry point for account handling. The concrete class comes from configuration.
 */
public abstract class SyncProvider {
	private static SyncProvider instance = null;

	protected SyncProvider() {
	}

	/**
	 * Lazily built once. The class named by the SyncModules property needs an accessible
	 * no-argument constructor for newInstance. With no property set, or a class that cannot be
	 * made, the no-op provider is returned.
	 */
	public synchronized static SyncProvider getInstance() {
		if (instance == null) {
			final String syncModules = AppConfig.getProperty("SyncModules");
			if (syncModules == null) {
				instance = new NoOpProvider();
			}

			try {
				final Class<?> syncProviderClass = Class.forName(syncModules);
				instance = (SyncProvider)syncProviderClass.newInstance();

			}
			catch (Exception e) {
				Logger.error(e);
				instance = new NoOpProvider();
			}

		}
		return instance;
	}

	/**
	 * Notifies that the accounts have changed by sending a broadcast.
	 *
	 * @param context the application's context
	 */
	public static void notifyAccountsChanged(Context context) {
		// Receivers listening for this action pick up account additions and removals.
		context.sendBroadcast(new Intent("com.solroria.taskstodo.ACCOUNTS_CHANGED"));
	}

	/**
	 * Determines if there are any accounts configured for this sync type.<p>
	 *
	 * @param context the application's context
	 * @return true if there are accounts configured
	 */
	public final boolean hasAccounts(final Context context) {
		List<SyncAccountType> accounts = getAccounts(context);
		// A null list counts as no accounts.
		return !(accounts == null || accounts.isEmpty());
	}

	/**
	 * Opens the account setup dialog for this type of sync.
	 *
	 * @param activity an actvity to get back results
	 * @param accountType the type of account to set up
	 * @param allowAdd whether adding an account is allowed
	 */
	public abstract void showAccountSetup(Activity activity, SyncAccountType accountType, boolean allowAdd);

	/**
	 * Adds an account.
	 *
	 * @param context the application's context
	 * @param accountType the type of account to add
	 */
	public abstract void addAccount(Context context, SyncAccountType accountType);

	/**
	 * Tells if the sync provider is supported on this device.
	 *
	 * @param context a Context (application or activity)
	 * @return true if supported on this device
	 */
	public abstract boolean isSyncSupported(Context context);

	/**
	 * Removes an account.
	 *
	 * @param context the application's context
	 * @param accountType the type of account to remove
	 */
	public abstract void removeAccount(Context context, SyncAccountType accountType);

	/**
	 * retrieves the list of configured accounts for this sync adapter.
	 *
	 * @param context the application's context
	 * @return the list of accounts
	 */
	public abstract List<SyncAccountType> getAccounts(Context context);

	/**
	 * Used when no sync module is configured: it reports sync as unsupported, has no accounts, and
	 * ignores setup, add and remove requests.
	 */
	protected static final class NoOpProvider extends SyncProvider {

		@Override
		public final void showAccountSetup(Activity activity, SyncAccountType accountType, boolean allowAdd) {
		}

		@Override
		public final void addAccount(Context context, SyncAccountType accountType) {
		}

		@Override
		public final boolean isSyncSupported(Context context) {
			return false;
		}

		@Override
		public final void removeAccount(Context context, SyncAccountType accountType) {
		}

		@Override
		public final List<SyncAccountType> getAccounts(Context context) {
			return Collections.emptyList();
		}
	}
}
