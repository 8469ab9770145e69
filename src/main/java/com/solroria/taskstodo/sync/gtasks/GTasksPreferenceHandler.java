/*
 * Wires the Google Tasks rows of a preference screen to the account and sync settings. The
 * constructor looks up five preferences by key. In the pro build, and when given an activity, it
 * also attaches click handlers that open GTasksAccountConfigurator, flip automatic sync, or ask
 * SyncProvider to run a sync, with a full sync first resetting the stored sync state.
 * refreshSummaries reads the current account through GTasksAccountSettings. It uses that account
 * to write summaries and to enable the sync rows only when an account exists. It also adds or
 * removes the periodic sync to match the auto-sync flag.
 */
package com.solroria.taskstodo.sync.gtasks;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.taskstodo.preferences.PreferenceHandler;
import com.solroria.taskstodo.sync.AddPeriodicSyncWrapper;
import com.solroria.taskstodo.sync.SyncAccountType;
import com.solroria.taskstodo.sync.SyncProvider;
import com.solroria.taskstodo.sync.gtasks.adapter.GoogleTasksSyncContext;
import com.solroria.util.AppConfig;
import com.solroria.util.Logger;

import java.text.MessageFormat;

public final class GTasksPreferenceHandler implements PreferenceHandler {

   private final Preference accountPref;
   private final CheckBoxPreference autoSyncPref;
   private final ListPreference syncIntervalPref;
   private final Preference syncNowPref;
   private final Preference fullSyncNowPref;


   public GTasksPreferenceHandler(final Activity activity, final PreferenceScreen prefScreen) {
      accountPref = prefScreen.findPreference("gTasksAccount");
      autoSyncPref = (CheckBoxPreference) prefScreen.findPreference("gTasksAutoSync");
      syncIntervalPref = (ListPreference) prefScreen.findPreference("gTasksSyncInterval");
      syncNowPref = prefScreen.findPreference("gTasksSyncNow");
      fullSyncNowPref = prefScreen.findPreference("gTasksFullSyncNow");

      // Click listeners are attached only in the pro build when an activity is given. Otherwise
      // the rows get no handlers here.
      if (activity != null && AppConfig.isProBuild()) {
         final PreferenceScreen gTasksSyncScreen = (PreferenceScreen)prefScreen.findPreference("gTasksSyncScreen");
         // The sync sub-screen is made selectable and enabled only on this branch.
         gTasksSyncScreen.setSelectable(true);
         gTasksSyncScreen.setEnabled(true);

         accountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(final Preference preference) {
               GTasksAccountConfigurator.start(activity);
               return true;
            }
         });

         autoSyncPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(final Preference preference) {
               // The new value is the inverse of ContentResolver's current flag for the stored
               // account, not the checkbox's own state.
               final boolean autoSync = !GTasksAccountSettings.isAutoSyncEnabled(activity);
               // With no account only a warning is logged; the stored preference below is still
               // updated.
               if (GTasksAccountSettings.getAccount(activity) != null) {
                  ContentResolver.setSyncAutomatically(GTasksAccountSettings.getAccount(activity),
                        TasksContentProvider.AUTHORITY, autoSync);
               } else {
                  Logger.warn("account is null");
               }
               final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
               // The default of !autoSync makes a missing key count as different, so it gets
               // written; an existing key is written only when it differs from the new value.
               if (prefs.getBoolean("gTasksAutoSync", !autoSync) != autoSync) {
                  final SharedPreferences.Editor editor = prefs.edit();
                  editor.putBoolean("gTasksAutoSync", autoSync);
                  editor.commit();
               }
               return true;
            }
         });

         syncNowPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(final Preference preference) {
               SyncProvider.getInstance().showAccountSetup(activity, SyncAccountType.GTasks, false);
               return true;
            }
         });

         fullSyncNowPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(final Preference preference) {
               // A full sync differs from a plain one only by resetting the stored sync state
               // before the same showAccountSetup call.
               GoogleTasksSyncContext.resetSyncState(activity);
               SyncProvider.getInstance().showAccountSetup(activity, SyncAccountType.GTasks, false);
               return true;
            }
         });

      }
   }

   @Override
   public final void refreshSummaries(final Context context) {
      // A null context leaves every summary and row state unchanged.
      if (context != null) {
         final Account account = GTasksAccountSettings.getAccount(context);

         // The account name fills the message's placeholder; with no account an empty string is
         // passed.
         accountPref.setSummary(MessageFormat.format(context.getString(account == null ?
               R.string.GTasksSelectAccount_Summary_NoAccount : R.string.GTasksSelectAccount_Summary_Account),
               account == null ? "" : account.name));

         autoSyncPref.setEnabled(account != null);
         autoSyncPref.setSelectable(account != null);
         autoSyncPref.setChecked(GTasksAccountSettings.isAutoSyncEnabled(context));
         autoSyncPref.setSummary(GTasksAccountSettings.isAutoSyncEnabled(context) ?
               R.string.GTasksAutoSync_Summary_Active : R.string.GTasksAutoSync_Summary_Inactive);

         final String[] timesEntries = context.getResources().getStringArray(R.array.ToodledoSyncInterval_Entries);
         final String[] timesValues = context.getResources().getStringArray(R.array.ToodledoSyncInterval_Values);
         // The interval is matched as text against the values array, and the entry at the same
         // index becomes the summary; with no match the summary is set to null.
         String syncTimeStr = "" + GTasksAccountSettings.getSyncInterval(context);
         String syncTime = null;
         for (int idx = 0; idx < timesValues.length; idx++) {
            if (syncTimeStr.equals(timesValues[idx])) {
               syncTime = timesEntries[idx];
               break;
            }
         }
         syncIntervalPref.setSummary(syncTime);
         syncIntervalPref.setEnabled(account != null);
         syncIntervalPref.setSelectable(account != null);

         // Periodic sync is added or removed here to match the auto-sync flag; the checkbox
         // handler changes only the flag and the preference.
         if (account != null) {
            if (GTasksAccountSettings.isAutoSyncEnabled(context)) {
               AddPeriodicSyncWrapper.addPeriodicSync(context, account);
            } else {
               AddPeriodicSyncWrapper.removePeriodicSync(context, SyncAccountType.GTasks, account);
            }
         }
         syncNowPref.setEnabled(account != null);
         syncNowPref.setSelectable(account != null);

         fullSyncNowPref.setEnabled(account != null);
         fullSyncNowPref.setSelectable(account != null);
      }
   }
}
