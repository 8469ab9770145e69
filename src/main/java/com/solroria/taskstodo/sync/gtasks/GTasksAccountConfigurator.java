/*
 * Activity that lets the user choose which Google account, or none, the Tasks sync uses. With no
 * Google account on the device, onCreate starts the system add-account flow and AccountCreateTask
 * carries it on. Otherwise onCreate lists a 'no account' row followed by every account name.
 * Picking an account goes through checkAccount, which asks AccountManager for a Tasks token. If
 * the authenticator needs consent, its intent is launched and the name waits in pendingAccount
 * until onActivityResult. activateAccount stores the name, resets sync state and enables sync, and
 * most paths end by finishing the activity.
 */
package com.solroria.taskstodo.sync.gtasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.taskstodo.sync.AddPeriodicSyncWrapper;
import com.solroria.taskstodo.sync.SyncAccountType;
import com.solroria.taskstodo.sync.SyncEntryImpl;
import com.solroria.taskstodo.sync.SyncProvider;
import com.solroria.taskstodo.sync.gtasks.adapter.GoogleTasksSyncContext;
import com.solroria.util.IdUtils;
import com.solroria.util.Logger;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;

import java.io.IOException;
import java.text.MessageFormat;

public class GTasksAccountConfigurator extends SherlockListActivity {

   /**
    * Account name awaiting the consent result; set in checkAccount's callback and cleared in
    * onActivityResult.
    */
   private String pendingAccount = null;

   public static void start(Context context) {
      context.startActivity(new Intent(context, GTasksAccountConfigurator.class));
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // If there is no Google account defined on the device, open the account manager activity from the
      // Android OS.  Otherwise, list the accounts and select the right one.
      Account[] accounts = new GoogleAccountManager(this).getAccounts();
      if (accounts == null || accounts.length == 0) {
         GoogleAccountManager accountProvider = new GoogleAccountManager(this);
         // Requests a new account of the com.google type with the Tasks OAuth2 scope as token
         // type; passing this activity lets the account manager launch its own sign-in screens.
         AccountManagerFuture<Bundle> future = accountProvider.getAccountManager().addAccount("com.google",
               "oauth2:https://www.googleapis.com/auth/tasks", null, null, this, null, null);
         new AccountCreateTask(this, future, this).execute();
      } else {
         // Slot 0 holds the 'no account' entry, so account i sits at position i + 1; two accounts
         // give a three-entry list with the accounts at 1 and 2.
         String[] vals = new String[accounts.length + 1];
         vals[0] = getString(R.string.GTasksAccountPreference_NoAccount);
         String currValue = GTasksAccountSettings.getAccountName(this);
         // Stays on the 'no account' row when the stored name matches no listed account, including
         // when no name is stored.
         int idx = 0;
         for (int i = 0; i < accounts.length; i++) {
            vals[i + 1] = accounts[i].name;
            if (IdUtils.areEqual(currValue, accounts[i].name)) {
               idx = i + 1;
            }
         }
         setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, vals));
         setSelection(idx);
      }
   }

   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
      // Position 0 is the 'no account' row added in onCreate.
      if (position == 0) {
         // Choose 'None'
         Account account = GTasksAccountSettings.getAccount(this);
         // Sync is switched off for the previous account before the stored name is cleared,
         // because getAccount finds the account by that name.
         if (account != null) {
            AddPeriodicSyncWrapper.removePeriodicSync(this, SyncAccountType.GTasks, account);
            ContentResolver.setSyncAutomatically(account, TasksContentProvider.AUTHORITY, false);
         }
         GTasksAccountSettings.setAccountName(this, null);
         Logger.info("Google account deativated");
         SyncProvider.notifyAccountsChanged(this);
         finish();
      } else {
         String accountName = (String) getListView().getItemAtPosition(position);
         checkAccount(this, accountName);
      }
   }

   public void checkAccount(final Activity activity, final String accountName) {
      GoogleAccountManager accountProvider = new GoogleAccountManager(activity);
      final Account account = accountProvider.getAccountByName(accountName);
      // With notifyAuthFailure false, a needed consent comes back as KEY_INTENT in the bundle
      // rather than as a notification; the null handler means the callback runs on the main
      // thread.
      accountProvider.getAccountManager().getAuthToken(account, "oauth2:https://www.googleapis.com/auth/tasks", false,
            new AccountManagerCallback<Bundle>() {
         @Override
         public final void run(AccountManagerFuture<Bundle> future) {
            try {
               Bundle bundle = future.getResult();
               // The user must approve access, so the account is remembered and the
               // authenticator's screen launched; the activity then closes in onActivityResult.
               if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                  pendingAccount = accountName;
                  Intent intent = (Intent) bundle.getParcelable(AccountManager.KEY_INTENT);
                  final int flags = intent.getFlags();
                  // Clearing FLAG_ACTIVITY_NEW_TASK keeps the consent screen in this task, so
                  // startActivityForResult can deliver its result to onActivityResult.
                  final int newFlags = flags & ~Intent.FLAG_ACTIVITY_NEW_TASK;
                  intent.setFlags(newFlags);
                  activity.startActivityForResult(intent, 0);
               } else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                  // A non-null token means access was granted; the activity closes whether or not
                  // the account was activated.
                  if (bundle.getString(AccountManager.KEY_AUTHTOKEN) != null) {
                     activateAccount(activity, accountName);
                  }
                  finish();
               }
            }
            catch (OperationCanceledException e) {
               Logger.debug(e);
               Toast.makeText(activity,
                     MessageFormat.format(activity.getString(R.string.authentication_canceled), ""), Toast.LENGTH_SHORT)
                     .show();
               finish(); // Cannot persist - close this activity
            } catch (AuthenticatorException e) {
               Logger.error(e);
               Toast.makeText(activity, MessageFormat.format(activity.getString(R.string.authentication_error), e.getMessage()),
                     Toast.LENGTH_LONG).show();
               finish(); // Cannot persist - close this activity
            } catch (IOException e) {
               Logger.error(e);
               Toast.makeText(activity, MessageFormat.format(activity.getString(R.string.network_error), e.getMessage()),
                     Toast.LENGTH_LONG).show();
               finish(); // Cannot persist - close this activity
            }
         }
      }, null);
   }

   @Override
   protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Request code 0 is the one used for the consent intent in checkAccount.
      switch (requestCode) {
         case 0:
            // The account is activated only if the user approved; pendingAccount is cleared either
            // way.
            if (pendingAccount != null) {
               if (resultCode == RESULT_OK) {
                  activateAccount(this, pendingAccount);
               }
               pendingAccount = null;
            }
            break;
      }
      // The activity closes whatever the request code or result.
      finish();
   }

   /**
    * Does nothing when the name is null or matches no account on the device. Otherwise it stores
    * the name first, then resets the Tasks sync state, enables sync, shows the sync setup and
    * notifies listeners of the change.
    */
   protected final void activateAccount(final Activity activity, final String accountName) {
      if (accountName != null) {
         GoogleAccountManager accountProvider = new GoogleAccountManager(activity);
         final Account account = accountProvider.getAccountByName(accountName);
         if (account != null) {
            GTasksAccountSettings.setAccountName(activity, accountName);
            GoogleTasksSyncContext.resetSyncState(activity);
            SyncEntryImpl.enableSync(activity, account);
            SyncProvider.getInstance().showAccountSetup(activity, SyncAccountType.GTasks, false);
            Logger.info("Google account " + accountName + " activated");
            SyncProvider.notifyAccountsChanged(this);
         }
      }
   }
}
