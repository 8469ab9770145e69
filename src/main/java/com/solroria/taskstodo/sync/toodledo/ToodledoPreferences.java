/*
 * Wires the Toodledo entries of a settings screen. The constructor looks up the account,
 * auto-sync, interval, sync-now and full-sync entries by key. Only in pro builds with a non-null
 * activity does it enable the Toodledo sync screen and attach click handlers. Those handlers start
 * account creation or removal, toggle automatic sync, or start SyncProvider's setup flow. refresh
 * re-reads the selected account and the settings to set titles, summaries and enabled state, and
 * adds or removes the periodic sync to match the auto-sync flag.
 */
package com.solroria.taskstodo.sync.toodledo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.taskstodo.preferences.Refreshable;
import com.solroria.taskstodo.sync.AddPeriodicSyncWrapper;
import com.solroria.taskstodo.sync.SyncAccountType;
import com.solroria.taskstodo.sync.SyncProvider;
import com.solroria.taskstodo.sync.toodledo.adapter.ToodledoSyncSession;
import com.solroria.util.AppConfig;

import java.text.MessageFormat;

public final class ToodledoPreferences implements Refreshable
{
	private final CheckBoxPreference autoSyncPreference;

	private final ListPreference syncIntervalPreference;

	private final Preference accountPreference;

	private final Preference syncNowPreference;

	private final Preference fullSyncNowPreference;

	public ToodledoPreferences(final Activity activity, final PreferenceScreen preferenceScreen)
	{
		// These lookups run in every build because refresh uses all five fields without null
		// checks, so the screen must contain each key.
		this.accountPreference = preferenceScreen.findPreference("toodledoCreateRemoveAccount");
		this.autoSyncPreference = (CheckBoxPreference) preferenceScreen
				.findPreference("toodledoAutoSync");
		this.syncIntervalPreference = (ListPreference) preferenceScreen
				.findPreference("toodledoSyncInterval");
		this.syncNowPreference = preferenceScreen.findPreference("toodledoSyncNow");
		this.fullSyncNowPreference = preferenceScreen.findPreference("toodledoFullSyncNow");

		// Outside pro builds, or without an activity, no click handlers are attached and the sync
		// screen keeps its state from the layout.
		if ((activity != null) && (AppConfig.isProBuild()))
		{
			PreferenceScreen syncSettingsScreen = (PreferenceScreen) preferenceScreen
					.findPreference("toodledoSyncScreen");
			syncSettingsScreen.setSelectable(true);
			syncSettingsScreen.setEnabled(true);

			this.accountPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					// The account is looked up on each click rather than cached, so accounts added
					// or removed after construction are seen.
					final Account account = ToodledoSettings.getSyncAccount(activity);

					if (account == null)
					{
						ToodledoAccountConfigurator.createAccount(activity);
					}
					else
					{
						final AccountManager am = AccountManager.get(activity);

						// Removal happens only after confirmation: OK hands the account manager,
						// account, activity and this object to RemoveAccountClickListener, and
						// Cancel just closes the dialog.
						new AlertDialog.Builder(activity) //
								.setTitle(R.string.ToodledoCreateRemoveAccount_Title_Configured) //
								.setMessage(
								MessageFormat.format(activity.getString(R.string.ReallyRemoveAccount),
										account.name)) //
								.setPositiveButton(android.R.string.ok, new RemoveAccountClickListener(am,
										account, activity, ToodledoPreferences.this)) //
								.setNegativeButton(android.R.string.cancel, null) //
								.show();
					}

					return true;
				}
			});

			this.autoSyncPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					// The checkbox has already stored its toggled value when this listener runs,
					// so isAutoSyncEnabled returns the new state.
					ContentResolver.setSyncAutomatically(ToodledoSettings.getSyncAccount(activity),
							TasksContentProvider.AUTHORITY, ToodledoSettings.isAutoSyncEnabled(activity));
					return true;
				}
			});

			this.syncNowPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					SyncProvider.getInstance().showAccountSetup(activity, SyncAccountType.Toodledo, false);
					return true;
				}
			});

			this.fullSyncNowPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					// The stored sync state is cleared before the same flow as "sync now" starts,
					// so the following sync runs without it.
					ToodledoSyncSession.clearSyncState(activity, ToodledoSettings.getSyncAccount(activity));
					SyncProvider.getInstance().showAccountSetup(activity, SyncAccountType.Toodledo, false);
					return true;
				}
			});
		}
	}

	@Override
	public void refresh(final Context context)
	{
		// A null context leaves every entry unchanged.
		if (context != null)
		{
			final Account account = ToodledoSettings.getSyncAccount(context);

			accountPreference.setTitle(context.getString((account == null ? R.string.ToodledoCreateRemoveAccount_Title_Unconfigured
					: R.string.ToodledoCreateRemoveAccount_Title_Configured)));
			// The account name fills the message placeholder; an empty string is used when no
			// account is selected.
			accountPreference.setSummary(MessageFormat.format(
					context.getString((account == null ? R.string.ToodledoCreateRemoveAccount_Summary_Unconfigured
							: R.string.ToodledoCreateRemoveAccount_Summary_Configured)),
					(account == null ? "" : account.name)));

			this.autoSyncPreference.setEnabled(account != null);
			this.autoSyncPreference.setSelectable(account != null);
			this.autoSyncPreference.setChecked(ToodledoSettings.isAutoSyncEnabled(context));
			this.autoSyncPreference
					.setSummary(ToodledoSettings.isAutoSyncEnabled(context) ? R.string.ToodledoAutoSync_Summary_Active
							: R.string.ToodledoAutoSync_Summary_Inactive);

			final String[] entries = context.getResources().getStringArray(R.array.ToodledoSyncInterval_Entries);
			final String[] values = context.getResources().getStringArray(R.array.ToodledoSyncInterval_Values);
			// The stored minutes are turned into a string and matched against the values array,
			// whose entry at the same index becomes the summary. For example, 60 matching
			// values[2] shows entries[2]. With no match, the summary is set to null.
			final String currentValue = ToodledoSettings.getSyncIntervalMinutes(context) + "";
			String displayValue = null;
			for (int i = 0; i < values.length; ++i)
			{
				if (currentValue.equals(values[i]))
				{
					displayValue = entries[i];
					break;
				}
			}
			this.syncIntervalPreference.setSummary(displayValue);

			this.syncIntervalPreference.setEnabled(account != null);
			this.syncIntervalPreference.setSelectable(account != null);

			// Periodic sync is re-registered or removed on every refresh, but only when an account
			// exists.
			if (account != null)
			{
				if (ToodledoSettings.isAutoSyncEnabled(context))
				{
					AddPeriodicSyncWrapper.addPeriodicSync(context, account);
				}
				else
				{
					AddPeriodicSyncWrapper.removePeriodicSync(context, SyncAccountType.Toodledo, account);
				}
			}

			// Both sync actions stay disabled until an account is configured.
			this.syncNowPreference.setEnabled(account != null);
			this.syncNowPreference.setSelectable(account != null);

			this.fullSyncNowPreference.setEnabled(account != null);
			this.fullSyncNowPreference.setSelectable(account != null);
		}
	}
}
