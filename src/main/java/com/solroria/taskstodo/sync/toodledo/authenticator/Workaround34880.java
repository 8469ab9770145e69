/*
 * Keeps a copy of a Toodledo account's credentials in the default shared preferences on affected
 * platform versions, so the account can be recreated. rememberAccount, called after the activity
 * adds an account, stores the user id and password through StringCipher built from the key, the
 * package name and the device's ANDROID_ID, and stores the username as it is. As a broadcast
 * receiver it passes boot-completed and accounts-changed broadcasts to recoverAccount.
 * recoverAccount acts only in the pro build when no account of this type exists: on boot it
 * recreates the account, and on an accounts change it deletes the stored values.
 */
package com.solroria.taskstodo.sync.toodledo.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.solroria.lic.exception.LicenseException;
import com.solroria.lic.exception.StringCipher;
import com.solroria.taskstodo.sync.SyncEntryImpl;
import com.solroria.util.AppConfig;
import com.solroria.util.BundleBuilder;
import com.solroria.util.Logger;

import java.util.Locale;

/**
 * Workaround for issue 34880. The bug is present in Android 4.1-4.2.2.
 */
public class Workaround34880 extends BroadcastReceiver {
    // Key for obfuscating the stored account values (placeholder).
    private static final byte[] key = new byte[20];

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A null intent is ignored; any other action gives false for both flags, so recoverAccount
        // changes nothing.
        if (intent != null) {
            boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
            boolean loginAccountsChanged = "android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(intent.getAction());
            recoverAccount(context, boot, loginAccountsChanged);
        }
    }

    /**
     * Acts only in the pro build, and only when no account of this type exists. On boot it
     * recreates the account from the stored values. On an accounts change it drops them.
     */
    public static void recoverAccount(final Context context, final boolean boot, final boolean loginAccountsChanged) {
        // Because of short-circuit evaluation, the account query only runs in the pro build.
        final boolean workaround = AppConfig.isProBuild()
                && AccountManager.get(context).getAccountsByType("com.solroria.taskstodo.toodledo.account").length == 0;
        if (workaround) {
            if (boot) {
                Logger.info("Workaround34880 recreating account ");
                // Each value is read separately; decrypt returns null when the cipher fails.
                final String userId = decrypt(context, PreferenceManager.getDefaultSharedPreferences(context).getString("com.solroria.taskstodo.toodledo.uid", null));
                final String username = PreferenceManager.getDefaultSharedPreferences(context).getString("com.solroria.taskstodo.toodledo.unm", null);
                final String password = decrypt(context, PreferenceManager.getDefaultSharedPreferences(context).getString("com.solroria.taskstodo.toodledo.pwd", null));
                // Only username and password are required; the user id may still be null and is
                // stored as null user data.
                if (username == null || password == null) {
                    Logger.info("Workaround34880 don't recreate null account");
                } else {
                    final Account account = new Account(username, "com.solroria.taskstodo.toodledo.account");
                    AccountManager.get(context).addAccountExplicitly(account, password, BundleBuilder.toBundle("com.solroria.taskstodo.toodledo.user_id", userId));
                    SyncEntryImpl.enableSync(context, account);
                    Logger.info("Workaround34880 account " + username + " created");
                }
            }
            // onReceive never sets both flags, because a single action can match only one of them.
            if (loginAccountsChanged) {
                Logger.info("Workaround34880 forget account ");
                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.remove("com.solroria.taskstodo.toodledo.uid");
                editor.remove("com.solroria.taskstodo.toodledo.unm");
                editor.remove("com.solroria.taskstodo.toodledo.pwd");
                editor.commit();
            }
        }
    }

    static void rememberAccount(final Context context, final String userId, final String username, final String password) {
        // Covers API levels 16 and 17 on any device, plus Samsung devices on API 18.
        boolean android4x = 16 <= android.os.Build.VERSION.SDK_INT && android.os.Build.VERSION.SDK_INT <= 17;
        boolean samsung43 = Build.MANUFACTURER.toLowerCase(Locale.US).equals("samsung") && android.os.Build.VERSION.SDK_INT == 18;
        if (android4x || samsung43) {
            Logger.info("Workaround34880 remember account " + username);
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("com.solroria.taskstodo.toodledo.uid", encrypt(context, userId));
            editor.putString("com.solroria.taskstodo.toodledo.unm", username);
            editor.putString("com.solroria.taskstodo.toodledo.pwd", encrypt(context, password));
            editor.commit();
        } else {
            Logger.info("Workaround34880 skipping workaround, not 4.1 - 4.2.2");
        }
    }

    /**
     * The parameter is named userId but is also used to encrypt the password; the cipher is built
     * from the key, the package name and the device's ANDROID_ID.
     */
    private static String encrypt(final Context context, final String userId) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new StringCipher(key, context.getPackageName(), deviceId).encrypt(userId);
    }

    /**
     * A LicenseException from the cipher is logged and turned into null, which stops
     * recoverAccount from recreating the account when the password cannot be read.
     */
    private static String decrypt(final Context context, final String userId) {
        try {
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return new StringCipher(key, context.getPackageName(), deviceId).decrypt(userId);
        } catch (LicenseException e) {
            Logger.info(e);
            return null;
        }
    }
}
