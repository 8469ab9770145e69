/*
 * Static helpers that keep the Google Tasks account choice and sync interval in default shared
 * preferences and read the auto-sync flag from ContentResolver. The account name stored under
 * gTasksAccount is resolved to an Account through GoogleAccountManager, so getAccount, and
 * isAutoSyncEnabled through it, rest on getAccountName.
 */
package com.solroria.taskstodo.sync.gtasks;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.util.AppConfig;
import com.solroria.util.StringUtils;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;

public final class GTasksAccountSettings {


   public static void setAccountName(final Context context, final String accountName) {
      final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      // A null or empty name removes the key, and getAccountName then returns null.
      if (!StringUtils.isEmpty((CharSequence)accountName)) {
         editor.putString("gTasksAccount", accountName);
      } else {
         editor.remove("gTasksAccount");
      }
      // commit writes synchronously, so the next read sees the new value.
      editor.commit();
   }

   public static String getAccountName(final Context context) {
      // Outside the pro build this returns null whatever is stored.
      if (AppConfig.isProBuild()) {
         return PreferenceManager.getDefaultSharedPreferences(context).getString("gTasksAccount", null);
      } else {
         return null;
      }
   }

   public static Account getAccount(final Context context) {
      GoogleAccountManager accountProvider = new GoogleAccountManager(context);
      return accountProvider.getAccountByName(GTasksAccountSettings.getAccountName(context));
   }

   public static int getSyncInterval(final Context context) {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      int syncTime;
      try {
         // A missing preference passes null to parseInt, which throws NumberFormatException and so
         // falls through to the default.
         syncTime = Integer.parseInt(prefs.getString("gTasksSyncInterval", null));
      } catch (NumberFormatException e) {
         try {
            String[] timesValues = context.getResources().getStringArray(R.array.ToodledoSyncInterval_Values);
            // The default string resource is an index into the values array rather than an
            // interval itself; if any step here fails, 60 is used.
            syncTime = Integer.parseInt(timesValues[Integer.parseInt(context.getString(R.string.GTasksSyncInterval_Default))]);
         } catch (Exception defaultError) {
            syncTime = 60;
         }
      }
      return syncTime;
   }

   public static boolean isAutoSyncEnabled(final Context context) {
      return ContentResolver.getSyncAutomatically(GTasksAccountSettings.getAccount(context), TasksContentProvider.AUTHORITY);
   }
}
