/*
 * Implements the Android account authenticator callbacks for Toodledo accounts. addAccount and
 * updateCredentials return an intent that opens AuthenticatorActivity, and confirmCredentials does
 * the same unless a password is supplied; the extras "username" and "confirmCredentials" choose
 * the activity's mode. When confirmCredentials is given a password, it checks it directly through
 * lookupUserId. getAuthToken reuses the key cached in the account's user data while it is under
 * three hours old; otherwise it looks up the user id, requests a token from the server, derives a
 * new key and stores the key with a timestamp. invalidateKey clears that cache, so the next
 * getAuthToken fetches a fresh key.
 */
package com.solroria.taskstodo.sync.toodledo.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.solroria.errorreport.CrashReporter;
import com.solroria.toodledo.ApiRequester;
import com.solroria.toodledo.ToodledoHttpClient;
import com.solroria.taskstodo.R;
import com.solroria.util.BundleBuilder;
import com.solroria.util.Crypto;
import com.solroria.util.Logger;
import com.solroria.util.StackTraces;
import com.solroria.util.StringUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account authenticator for Toodledo accounts. The auth token it hands out is a Toodledo 'key', which is cached in the
 * account's user data for three hours.
 */
public final class ToodledoAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Manufacturer and model, URL-encoded once per process and sent as the device parameter of
     * token requests.
     */
    public static final String deviceInfo = StringUtils.urlEncode(Build.MANUFACTURER + " " + Build.MODEL);
    private final Context context;

    public ToodledoAuthenticator(final Context context) {
        super(context);
        this.context = context;
    }


    /**
     * Returns an intent that starts the login screen for adding a Toodledo account.
     */
    @Override
    public final Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType, final String authTokenType, final String[] requiredFeatures, final Bundle options) {
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * Checks the given password with the Toodledo server, or prompts the user for their credentials.
     */
    @Override
    public final Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account, final Bundle options) {
        // When the options carry a password it is checked synchronously; any exception from
        // lookupUserId is logged and reported as false rather than as an error.
        if (options != null && options.containsKey(AccountManager.KEY_PASSWORD)) {
            final String password = options.getString(AccountManager.KEY_PASSWORD);
            String data = null;
            try {
                data = lookupUserId(context, account.name, password);
            } catch (Exception e) {
                Logger.error(e);
            }
            final Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, data != null);
            return result;
        }

        // Create an intent to prompt the user for their credentials.
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra("username", account.name);
        intent.putExtra("confirmCredentials", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public final Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
        // Editing account properties is not supported.
        throw new UnsupportedOperationException();
    }

    /**
     * (Re)generates the auth token (Toodledo key). {@inheritDoc}
     */
    @Override
    public final Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle loginOptions) {
        Bundle result;
        // An unexpected token type yields an error-message bundle instead of an exception.
        if (!authTokenType.equals("com.solroria.taskstodo.toodledo.key")) {
            result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType " + authTokenType);
        } else {
            try {
                final AccountManager accountManager = AccountManager.get(context);
                final String password = accountManager.getPassword(account);
                // With no stored password, the user is sent to the login screen with the name
                // prefilled and the deleted-password message shown, so they can enter the password
                // again.
                if (StringUtils.isEmpty(password)) {
                    final Intent intent = new Intent(context, AuthenticatorActivity.class);
                    intent.putExtra("username", account.name);
                    intent.putExtra("errorMessage", context.getString(R.string.login_activity_loginfail_deleted_pwd));
                    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                    intent.putExtra("authtokenType", authTokenType);
                    final Bundle bundle = new Bundle();
                    bundle.putParcelable(AccountManager.KEY_INTENT, intent);
                    return bundle;

                    // If the password is blank or null then don't bother...
                } else if (password == null) {
                    throw new AuthTokenException("Password is empty (null)");
                } else if (password.length() == 0) {
                    throw new AuthTokenException("Password is empty (zero length)");
                } else if (StringUtils.isEmpty(password)) {
                    throw new AuthTokenException("Password is empty (white space)");

                } else {

                    // The timestamp is stored in milliseconds as a decimal string; a non-numeric
                    // value throws NumberFormatException, which the catch below reports as an
                    // authentication error.
                    final String k = accountManager.getUserData(account, "com.solroria.taskstodo.toodledo.key_timestamp");
                    final Long keyTimestamp = (k == null ? null : Long.parseLong(k));

                    String key = accountManager.getUserData(account, "com.solroria.taskstodo.toodledo.key");
                    // The cached key is reused while timestamp + 10,800,000 ms (3 hours) >= now; a
                    // key stored at time t stays valid up to and including t + 10,800,000.
                    if (key != null && keyTimestamp != null && (keyTimestamp + 3 * 60 * 60 * 1000) >= System.currentTimeMillis()) {
                        Logger.debug("Reusing key from toodledo, timestamp is " + new Date(keyTimestamp));
                    } else {
                        String userId = accountManager.getUserData(account, "com.solroria.taskstodo.toodledo.user_id");
                        // The user id is looked up again with the stored password and saved, so
                        // the token request always uses the id the server returns now.
                        userId = lookupUserId(context, account.name, password);
                        accountManager.setUserData(account, "com.solroria.taskstodo.toodledo.user_id", userId);
                        final ApiRequester tdc = new ToodledoHttpClient(null, context);

                        final Integer apiVersion = CrashReporter.getVersionCode(context);
                        final String os = Build.VERSION.SDK_INT + "";

                        // The request is signed over the user id, and its parameters are joined
                        // with ';'.
                        final String sig = Crypto.sign(userId, "YOUR_API_TOKEN");
                        final StringBuilder uri = new StringBuilder(
                                String.format("2/account/token.php?userid=%s;appid=%s;sig=%s", userId, "YOUR_APP_ID", sig));
                        // The version, device and OS parameters are appended only when they are
                        // non-null.
                        if (apiVersion != null) {
                            uri.append(";vers=" + apiVersion);
                        }
                        if (deviceInfo != null) {
                            uri.append(";device=" + deviceInfo);
                        }
                        if (os != null) {
                            uri.append(";os=" + os);
                        }
                        // The JSON response must contain "token"; the key is derived from the
                        // hashed password, the constant and that token.
                        final String token = ((JSONObject) tdc.execute(uri, null, true)).getString("token");
                        key = Crypto.deriveKey(Crypto.hash(password), "YOUR_API_TOKEN", token);
                        accountManager.setUserData(account, "com.solroria.taskstodo.toodledo.key", key);
                        // Stores the current time, which starts the three-hour reuse window
                        // checked above.
                        accountManager.setUserData(account, "com.solroria.taskstodo.toodledo.key_timestamp", System.currentTimeMillis() + "");
                        Logger.debug("Got a new key from toodledo");
                    }
                    result = BundleBuilder.toBundle(AccountManager.KEY_ACCOUNT_NAME, account.name, AccountManager.KEY_ACCOUNT_TYPE, account.type, AccountManager.KEY_AUTHTOKEN, key);
                }

            } catch (Exception e) {
                // Every failure still returns a bundle: the auth token becomes
                // "__AUTHENTICATION_ERROR__" followed by the stack trace, and callers can
                // recognise the failure only through that prefix.
                Logger.error(e);
                e.printStackTrace();
                result = BundleBuilder.toBundle(AccountManager.KEY_ACCOUNT_NAME, account.name, AccountManager.KEY_ACCOUNT_TYPE, account.type, AccountManager.KEY_AUTHTOKEN,
                        "__AUTHENTICATION_ERROR__" + StackTraces.stackTraceToString(e));
            }

        }
        return result;
    }

    /**
     * Invalidates the cached key in the account manager and clears both user data entries, so the
     * next getAuthToken finds no key and fetches a new one.
     */
    public static void invalidateKey(final Context context, final Account account) {
        AccountManager accountManager = AccountManager.get(context);
        final String k = accountManager.getUserData(account, "com.solroria.taskstodo.toodledo.key_timestamp");
        final Long keyTimestamp = (k == null ? null : Long.parseLong(k));
        final String key = accountManager.getUserData(account, "com.solroria.taskstodo.toodledo.key");
        accountManager.invalidateAuthToken("com.solroria.taskstodo.toodledo.account", key);
        accountManager = AccountManager.get(context);
        accountManager.setUserData(account, "com.solroria.taskstodo.toodledo.key", null);
        accountManager.setUserData(account, "com.solroria.taskstodo.toodledo.key_timestamp", null);
        // Logs only whether the key was null or empty, or its length, never the key itself.
        Logger.debug("Invalidated old key, timestamp was " + (keyTimestamp == null ? "null" : new Date(keyTimestamp)) + ", key was " + (key == null ? "null" : (StringUtils.isEmpty(key) ? "empty" : "of length " + key.length())));
    }

    @Override
    public final String getAuthTokenLabel(final String authTokenType) {
        return "ToodledoAdapter";
    }

    @Override
    public final Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account, final String[] features) {
        final Bundle result = new Bundle();
        // Reports false for any requested set of features.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    /**
     * Sends the email and the URL-encoded password to the lookup endpoint, signed over the email,
     * and returns the "userid" field; a response without that field throws JSONException.
     */
    public static String lookupUserId(final Context context, final String email, final String password) throws JSONException {
        ToodledoHttpClient tdc = new ToodledoHttpClient(null, context);
        String sig = Crypto.sign(email, "YOUR_API_TOKEN");
        final String uri = String.format("2/account/lookup.php?appid=%s;sig=%s;email=%s;pass=%s",
                "YOUR_APP_ID", sig, StringUtils.urlEncode(email), StringUtils.urlEncode(password));
        JSONObject json = (JSONObject) tdc.execute(uri, null, true);
        return json.getString("userid");
    }

    @Override
    public final Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle loginOptions) {
        // confirmCredentials false makes the activity store the newly entered password on the
        // existing account and finish.
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra("username", account.name);
        intent.putExtra("confirmCredentials", false);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
