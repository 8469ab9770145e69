/*
 * Waits off the UI thread for an account-manager add-account request and acts on its outcome.
 * doInBackground calls createAccount, which blocks on the future's result. When an account name
 * comes back, it turns off periodic and automatic sync for that account and hands the name to the
 * configurator's checkAccount to request a token. Otherwise it closes the configurator. Any
 * exception is returned rather than thrown, so onPostExecute on the UI thread can show a toast for
 * a cancelled, authenticator or network failure and then close the configurator.
 */
package com.solroria.taskstodo.sync.gtasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.taskstodo.sync.AddPeriodicSyncWrapper;
import com.solroria.taskstodo.sync.SyncAccountType;
import com.solroria.util.Logger;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;

import java.io.IOException;
import java.text.MessageFormat;

final class AccountCreateTask extends AsyncTask<Void, Void, Exception> {

   final GTasksAccountConfigurator configurator;
   /**
    * Raw future from AccountManager.addAccount; createAccount reads its result as a Bundle.
    */
   final AccountManagerFuture future;
   final Activity activity;

   AccountCreateTask(final GTasksAccountConfigurator configurator, final AccountManagerFuture future, final Activity activity) {
      this.configurator = configurator;
      this.future = future;
      this.activity = activity;
   }

   @Override
   protected final Exception doInBackground(final Void... params) {
      return createAccount();
   }

   @Override
   protected final void onPostExecute(final Exception e) {
      // A null result means createAccount ended without an exception, having already called
      // checkAccount or finish itself.
      if (e != null) {
         Logger.debug(e);
         if (e instanceof OperationCanceledException) {
            Toast.makeText(activity, MessageFormat.format(activity.getString(R.string.authentication_canceled), e.getMessage()),
                  Toast.LENGTH_SHORT).show();
         } else if (e instanceof AuthenticatorException) {
            String message = e.getMessage();
            // Only this exact message is swapped for a string resource; other authenticator
            // messages are shown as they are.
            if ("bind failure".equals(message)) {
               message = activity.getString(R.string.gtasks_no_authenticator);
            }
            Toast.makeText(activity, MessageFormat.format(activity.getString(R.string.authentication_error), message),
                  Toast.LENGTH_LONG).show();
         } else if (e instanceof IOException) {
            Toast.makeText(activity, MessageFormat.format(activity.getString(R.string.network_error), e.getMessage()),
                  Toast.LENGTH_LONG).show();
         }
         // Every returned exception closes the configurator, including exception types that get no
         // toast.
         configurator.finish();
      }
   }

   private Exception createAccount() {
      try {
         // getResult blocks until the add-account flow completes, which is why this runs in
         // doInBackground.
         Bundle result = (Bundle) future.getResult();
         String accountName = result == null ? null : result.getString(AccountManager.KEY_ACCOUNT_NAME);
         if (accountName != null) {
            Logger.info("Created account " + accountName);
            GoogleAccountManager accountProvider = new GoogleAccountManager(activity);
            Account account = accountProvider.getAccountByName(accountName);
            AddPeriodicSyncWrapper.removePeriodicSync(configurator, SyncAccountType.GTasks, account);
            // Sync stays off for the new account here; enabling it is left to activateAccount,
            // which runs only once checkAccount has obtained a token.
            ContentResolver.setSyncAutomatically(account, TasksContentProvider.AUTHORITY, false);
            configurator.checkAccount(activity, accountName);
         } else {
            configurator.finish();
         }
         return null;
      } catch (Exception e) {
         return e;
      }
   }
}
