package com.solroria.taskstodo.sync.toodledo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.util.AppConfig;
import com.solroria.util.IdUtils;

/**
 * Class containing helper methods to read Toodledo Settings from the shared
 * preferences.
 */
public final class ToodledoSettings
{
	/**
	 * Get the current active toodledo account that is selected for sync.
	 * 
	 * @param context
	 *            Current context.
	 * @return Currently selected toodledo account, or {@code null} if not
	 *         selected.
	 */
	public static Account getSyncAccount(final Context context)
	{
		Account result = null;

		if (AppConfig.isProBuild())
		{
			final AccountManager am = AccountManager.get(context);
			final Account[] accounts = am.getAccountsByType("com.solroria.taskstodo.toodledo.account");

			final String userAccount = PreferenceManager.getDefaultSharedPreferences(context).getString(
					"toodledoCreateRemoveAccount", null);
			Account lastConfiguredAccount = null;

			if (userAccount != null)
			{
				for (Account a : accounts)
				{
					if (IdUtils.areEqual(userAccount, a.name))
					{
						lastConfiguredAccount = a;

						if (ContentResolver.getSyncAutomatically(a, TasksContentProvider.AUTHORITY))
						{
							result = a;
							break;
						}
					}
				}
			}

			if (result == null)
			{
				for (Account a : accounts)
				{
					if (ContentResolver.getSyncAutomatically(a, TasksContentProvider.AUTHORITY))
					{
						result = a;
						break;
					}
				}
			}

			if (result == null)
			{
				if (lastConfiguredAccount != null)
				{
					result = lastConfiguredAccount;
				}
				else
				{
					if (accounts.length > 0)
					{
						result = accounts[0];
					}
				}
			}
		}

		return result;
	}

	/**
	 * Get the sync interval in minutes.
	 * 
	 * @param context
	 *            Current context.
	 * @return Sync interval in minutes.
	 */
	public static int getSyncIntervalMinutes(final Context context)
	{
		int result = 0;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String syncIntervalMinutes = preferences.getString("toodledoSyncInterval", null);
		try
		{
			result = Integer.parseInt(syncIntervalMinutes);
		}
		catch (NumberFormatException e1)
		{
			try
			{
				String[] entries = context.getResources().getStringArray(R.array.ToodledoSyncInterval_Values);
				int defaultIndex = Integer
						.parseInt(context.getString(R.string.ToodledoSyncInterval_Default));
				result = Integer.parseInt(entries[defaultIndex]);
			}
			catch (Exception e2)
			{
				result = 60;
			}
		}

		return result;
	}

	/**
	 * @param context
	 *            Current context.
	 * @return {@code true} if auto sync is enabled, {@code false} otherwise.
	 */
	public static boolean isAutoSyncEnabled(final Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"toodledoAutoSync", true);
	}

	/**
	 * Enable or disable automatic synchronization.
	 * 
	 * @param context
	 *            Current context.
	 * @param enable
	 *            If {@code true}, enables automatic sync.
	 */
	public static void setAutoSyncEnabled(final Context context, final boolean enable)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("toodledoAutoSync", enable);
		editor.commit();
	}
}
