/*
 * Shows a login screen for a Toodledo account, checks the credentials off the UI thread, and hands
 * the outcome back to the account manager. onCreate reads the intent extras "username",
 * "errorMessage" and "confirmCredentials" to choose between adding a new account, replacing an
 * existing account's password, or confirming credentials, then wires the views and renders a
 * message page in the web view. handleLogin checks the input, shows dialog 0 and runs an AsyncTask
 * that calls ToodledoAuthenticator.lookupUserId. onAuthenticationResult receives either a user id
 * String or an Exception, and then either stores the account and finishes with a result or renders
 * an error page. Cancelling the dialog cancels the task and closes the activity.
 */
package com.solroria.taskstodo.sync.toodledo.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.solroria.toodledo.SyncException;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.sync.SyncEntryImpl;
import com.solroria.util.BundleBuilder;
import com.solroria.util.Logger;
import com.solroria.util.StringUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/**
 * Activity which displays login screen to the user.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {
    /**
     * Created on the UI thread in onCreate and passed to removeAccount, so the removal callbacks
     * run on this thread.
     */
    private Handler handler;
    /**
     * If set we are confirming the credentials of an existing account instead of adding a new one.
     */
    private Boolean confirmCredentials = false;
    protected AccountManager accountManager;
    /**
     * True when the intent carried no "username" extra; the name is then read from the edit box at
     * login, and a new account is created on success.
     */
    protected boolean isNewAccount = false;
    /**
     * Account name, taken from the "username" extra or typed in when a new account is being added.
     */
    protected String username;
    /**
     * Error text from the intent; errorView shows it and is hidden when it is empty.
     */
    protected String errorMessage;
    /**
     * Read from the edit box at login and kept so the async result handler can store it on the
     * account.
     */
    protected String password;
    /**
     * The running login task; the progress dialog's cancel listener cancels it.
     */
    protected AsyncTask<String, Void, Object> loginTask;
    protected TextView errorView;
    protected EditText passwordEdit;
    protected CheckBox showPasswordCheck;
    /**
     * Renders the HTML prompt and error pages.
     */
    protected WebView webView;
    private EditText usernameEdit;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        handler = new Handler();
        accountManager = AccountManager.get(this);
        final Intent intent = getIntent();
        username = intent.getStringExtra("username");
        errorMessage = intent.getStringExtra("errorMessage");
        // Any supplied username means an existing account, so the name box is only prefilled and
        // its contents are not read back at login.
        isNewAccount = username == null;
        confirmCredentials = intent.getBooleanExtra("confirmCredentials", false);
        setContentView(R.layout.login_activity);
        webView = (WebView) findViewById(R.id.message);
        errorView = (TextView) findViewById(R.id.error);
        usernameEdit = (EditText) findViewById(R.id.username_edit);
        passwordEdit = (EditText) findViewById(R.id.password_edit);
        showPasswordCheck = (CheckBox) findViewById(R.id.show_password);
        errorView.setText(errorMessage);
        errorView.setVisibility(StringUtils.isEmpty(errorMessage) ? View.GONE : View.VISIBLE);
        usernameEdit.requestFocus();
        // Try to bring soft keyboard up.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        usernameEdit.setText(username);
        // Switches the password box between visible and masked text; the selection is captured
        // before setInputType and set again afterwards so the cursor does not move.
        showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                final int start = passwordEdit.getSelectionStart();
                final int end = passwordEdit.getSelectionEnd();
                final int max = passwordEdit.getText().length();

                passwordEdit.setInputType((isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD) | InputType.TYPE_CLASS_TEXT);

                // Restores the selection only if there was one, clamping each end to [0, length];
                // for example, start 5 in a 3-character text becomes 3.
                if (start >= 0 || end >= 0) {
                    passwordEdit.setSelection(Math.max(0, Math.min(start, max)), Math.max(0, Math.min(end, max)));
                }
            }
        });
        // Colour 0 makes the web view's background transparent.
        webView.setBackgroundColor(0);
        // password is still null at this point, so the page shows the password-missing text when a
        // username is known and the new-account text otherwise.
        showLoginPage(password);
    }

    public void handleLogin(View v) {
        // For an existing account the name from the intent is kept, whatever the name box holds.
        if (isNewAccount) {
            username = usernameEdit.getText().toString();
        }
        password = passwordEdit.getText().toString();

        // Nothing is sent while either field is empty; the prompt page is re-rendered instead,
        // showing the password-missing text when a name is present.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            // If we're here, they haven't finished arsing about yet.
            showLoginPage(password);
            return;
        }

        // Dialog id 0 is built by onCreateDialog and dismissed in onAuthenticationResult.
        showDialog(0);
        loginTask = new AsyncTask<String, Void, Object>() {
            @Override
            protected final Object doInBackground(final String... params) {
                return authenticate(params);
            }

            // Exceptions are returned as values instead of thrown, so onPostExecute can tell
            // failure (an Exception) from success (the user id String).
            private Object authenticate(final String... params) {
                Object result;
                try {
                    // params[0] is the username and params[1] the password, in the order they are
                    // passed to execute below.
                    result = ToodledoAuthenticator.lookupUserId(AuthenticatorActivity.this, params[0], params[1]);
                } catch (Exception e) {
                    result = e;
                }
                return result;
            }

            @Override
            protected final void onPostExecute(final Object result) {
                // A NullPointerException raised while handling the result is caught and logged at
                // debug level instead of propagating.
                try {
                    onAuthenticationResult(result);
                } catch (NullPointerException e) {
                    Logger.debug(e);
                }
            }
        }.execute(username, password);
    }

    /**
     * Called with the result of the login task: the user id on success, the exception otherwise. Sets the
     * AccountAuthenticatorResult which is sent back to the caller.
     *
     * @param result the user id or the exception.
     */
    public final void onAuthenticationResult(final Object result) {
        try {
            // dismissDialog throws IllegalArgumentException if dialog 0 was never shown; that case
            // is logged and ignored.
            dismissDialog(0);
        } catch (IllegalArgumentException e) {
            Logger.debug(e);
        }
        // Only a String counts as success; any other result is handled as an Exception.
        if (result instanceof String) {
            // Hide the keyboard.
            final InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(usernameEdit.getWindowToken(), 0);

            final String userId = (String) result;
            // Not confirming means either adding a new account or replacing an existing account's
            // password.
            if (!confirmCredentials) {
                // Copied into final locals so the removal callback below can capture them.
                final String username = this.username;
                final String password = this.password;
                final Account account = new Account(this.username, "com.solroria.taskstodo.toodledo.account");
                if (isNewAccount) {
                    // Only one account of this type is kept, so any existing ones are removed
                    // before the new one is saved.
                    final Account[] accounts = accountManager.getAccountsByType("com.solroria.taskstodo.toodledo.account");
                    if (accounts.length == 0) {
                        saveNewAccount(userId, account, username, password);
                    } else {
                        // We can add a new account only if we get rid of old ones :(
                        // When this is done, we can resume by calling saveNewAccount() from the callback.
                        final AtomicInteger removedCount = new AtomicInteger(0);
                        AccountManagerCallback<Boolean> callback = new AccountManagerCallback<Boolean>() {
                            @Override
                            public final void run(final AccountManagerFuture<Boolean> future) {
                                if (removedCount.incrementAndGet() == accounts.length) {
                                    saveNewAccount(userId, account, username, password);
                                }
                            }
                        };
                        for (Account oldAccount : accounts) {
                            accountManager.removeAccount(oldAccount, callback, handler);
                        }
                    }
                } else {
                    // For an existing account only the password is replaced; the stored user id is
                    // left untouched.
                    accountManager.setPassword(account, password);
                    final Intent intent = new Intent();
                    intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, this.username);
                    intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.solroria.taskstodo.toodledo.account");
                    setAccountAuthenticatorResult(intent.getExtras());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                final String password = this.password;
                final Account account = new Account(this.username, "com.solroria.taskstodo.toodledo.account");
                if (userId != null) {
                    accountManager.setPassword(account, password);
                    accountManager.setUserData(account, "com.solroria.taskstodo.toodledo.user_id", userId);
                }
                final Intent intent = new Intent();
                // KEY_BOOLEAN_RESULT reports to the caller whether the confirmation succeeded.
                intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, userId != null);
                setAccountAuthenticatorResult(intent.getExtras());
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            // On failure a message template is chosen by exception type. The fallback "{0}" shows
            // the exception's own message.
            Logger.warn("onAuthenticationResult: failed to authenticate: " + result);
            final Exception e = (Exception) result;
            String template = "{0}";
            // UnknownHostException is a subclass of IOException, so it has to be tested first or
            // it would get the generic I/O message.
            if (e instanceof UnknownHostException) {
                template = getString(R.string.login_activity_unknown_host_exception);
            } else if (e instanceof IOException) {
                template = getString(R.string.login_activity_io_exception);
            } else if (e instanceof JSONException) {
                template = getString(R.string.login_activity_json_exception);
            } else if (e instanceof SyncException) {
                switch (((SyncException) e).code) {
                    // SyncException code 12 gets the login-failure template named "_both"; every
                    // other code gets the general server-error template.
                    case 12:
                        template = getString(R.string.login_activity_loginfail_text_both);
                        break;
                    default:
                        template = getString(R.string.login_activity_toodledo_exception);
                        break;
                }
            }

            // The exception message fills {0} of the chosen template, and that text then fills {0}
            // of the HTML page template.
            final String message = MessageFormat.format(template, e.getMessage());
            template = getString(R.string.login_activity_loginfail_text_html);
            String html = MessageFormat.format(template, message);
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
        }
    }

    /** Adds the new account and finishes with it as the result. */
    protected final void saveNewAccount(final String userId, final Account account, final String username, final String password) {
        // Stores the Toodledo user id as user data under the user_id key; getAuthToken later
        // overwrites it.
        accountManager.addAccountExplicitly(account, password, BundleBuilder.toBundle("com.solroria.taskstodo.toodledo.user_id", userId));
        SyncEntryImpl.enableSync(this, account);

        // This is a work around for issue 34880, an Android 4.1-4.2.2 bug.
        Workaround34880.rememberAccount(this, userId, username, password);

        // Finish now.
        Intent intent = new Intent();
        // this.username holds the same value the callers pass in as username.
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, this.username);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.solroria.taskstodo.toodledo.account");
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * enteredPassword is the entered password. With no username, the new-account text is shown.
     * With a username but an empty enteredPassword, the password-missing text is shown. Otherwise html
     * stays null.
     */
    private void showLoginPage(final String enteredPassword) {
        String template;
        String html = null;
        if (TextUtils.isEmpty(username)) {
            String message = getString(R.string.login_activity_newaccount_text);
            template = getString(R.string.login_activity_login_text_html);
            html = MessageFormat.format(template, message);
        } else if (TextUtils.isEmpty(enteredPassword)) {
            String message = getString(R.string.login_activity_loginfail_text_pwmissing);
            template = getString(R.string.login_activity_loginfail_text_html);
            html = MessageFormat.format(template, message);
        }

        // When neither branch applies, html is still null and is passed to the web view as it is.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.ui_activity_authenticating));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Logger.info("dialog cancel has been invoked");
                // Cancelling only acts once a login task has been started; it then interrupts the
                // task and closes the activity without setting a result.
                if (loginTask != null) {
                    loginTask.cancel(true);
                    finish();
                }
            }
        });
        return dialog;
    }
}
