/*
 * Runs the app's Toodledo sign-in, session-key handling and two-way task sync against a local
 * ToodledoServer, which each test starts and points AppConfig at. Helpers fill in and send the
 * AuthenticatorActivity form, create an account with a session key as a finished login would, and
 * call ToodledoSyncAdapter.onPerformSync directly. Server tasks and folders are then read through
 * a separate ApiRequester, and local tasks through TaskDatabase. account() must run before
 * serverTasks, serverFolder or syncedAccount, because it sets remote. Other tests drive the
 * settings activity for periodic sync, account removal and full resync, and read the notifications
 * posted on server errors.
 */
package com.solroria.taskstodo.sync.toodledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskNotifier;
import com.solroria.taskstodo.database.TaskState;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.taskstodo.preferences.PreferencesMainPreHoneycombActivity;
import com.solroria.taskstodo.sync.SyncEntryImpl;
import com.solroria.taskstodo.sync.toodledo.adapter.ToodledoSyncAdapter;
import com.solroria.taskstodo.sync.toodledo.authenticator.AuthenticatorActivity;
import com.solroria.taskstodo.sync.toodledo.authenticator.ToodledoAuthenticator;
import com.solroria.toodledo.AccountApi;
import com.solroria.toodledo.ApiRequester;
import com.solroria.toodledo.SessionKeyProvider;
import com.solroria.toodledo.TaskApi;
import com.solroria.toodledo.ToodledoHttpClient;
import com.solroria.toodledo.ToodledoTask;
import com.solroria.util.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import toodledo.stub.ToodledoServer;

/** Toodledo sign-in and sync against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ToodledoSyncTest {
    /**
     * Account type passed to AccountManager and to the authenticator; only accounts of this type
     * are counted by the assertions.
     */
    private static final String TYPE = "com.solroria.taskstodo.toodledo.account";
    /**
     * Auth token type for the session key; the key test also expects the renewed key as user data
     * under this same name.
     */
    private static final String KEY = "com.solroria.taskstodo.toodledo.key";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The database is a process singleton shared by the sync adapter and the helpers, so
     * localTasks sees what a sync wrote.
     */
    private final TaskDatabase db = TaskDatabase.getInstance(context);
    private ToodledoServer server;
    /**
     * Client with its own fixed session key, used to inspect and change the server outside the
     * sync adapter; null until account() runs.
     */
    private ApiRequester remote;

    @Before
    public void startServer() throws Exception {
        // Started before each test and stopped after it, so users, keys, tasks and folders never
        // carry over between tests; the URL it really listens on is read back through baseUrl().
        server = ToodledoServer.start(0);
        server.addUser("ann@example.com", "secret");
        // Reads a property first so AppConfig has its properties in place before the base URL is
        // replaced below.
        AppConfig.getProperty("ToodledoBaseUrl");
        // The static Properties field is private, so it is reached by reflection; get(null) works
        // because the field is static.
        final Field properties = AppConfig.class.getDeclaredField("properties");
        properties.setAccessible(true);
        ((Properties) properties.get(null)).setProperty("ToodledoBaseUrl", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The login screen the authenticator asks for, filled in and sent; waits for the answer. */
    private AuthenticatorActivity login(String email, String password) throws Exception {
        // addAccount answers with a Bundle holding the intent of the login screen, which the
        // overload below opens.
        return login(new ToodledoAuthenticator(context).addAccount(null, TYPE, KEY, null, null), email, password);
    }

    private AuthenticatorActivity login(Bundle answer, String email, String password) throws Exception {
        final Intent intent = answer.getParcelable(AccountManager.KEY_INTENT);
        // Built from the authenticator's own intent, so the activity sees the extras it would get
        // from the system.
        final AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.username_edit)).setText(email);
        ((EditText) activity.findViewById(R.id.password_edit)).setText(password);
        // The send button is taken to be the last child of the view group that holds the
        // show-password box.
        final ViewGroup form = (ViewGroup) activity.findViewById(R.id.show_password).getParent();
        // The page before sending is kept so the loop can tell when the login answer has replaced
        // it.
        final String before = page(activity);
        form.getChildAt(form.getChildCount() - 1).performClick();
        // Polls up to 250 times at 20 ms, about five seconds, until the activity finishes or the
        // message page changes; idling the main looper each round lets the login thread's posted
        // results run.
        for (int i = 0; i < 250 && !activity.isFinishing() && page(activity).equals(before); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /**
     * Returns the HTML last loaded into the message WebView; String.valueOf turns a page never
     * loaded into the text null, so equals in the wait loop has an object to call on.
     */
    private static String page(Activity activity) {
        final WebView web = (WebView) activity.findViewById(R.id.message);
        return String.valueOf(shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void rightPasswordCreatesTheAccountWithSyncOn() throws Exception {
        // A correct login must finish the screen with RESULT_OK, create exactly one account, store
        // the server's user id and switch automatic sync on for the tasks provider.
        final AuthenticatorActivity activity = login("ann@example.com", "secret");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        final Account[] accounts = AccountManager.get(context).getAccountsByType(TYPE);
        assertEquals(1, accounts.length);
        assertNotNull(AccountManager.get(context).getUserData(accounts[0], "com.solroria.taskstodo.toodledo.user_id"));
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], TasksContentProvider.AUTHORITY));
    }

    @Test
    public void wrongPasswordShowsTheWrongLoginText() throws Exception {
        // A wrong password keeps the screen open with the failure text and adds no account.
        final AuthenticatorActivity activity = login("ann@example.com", "guess");
        assertFalse(activity.isFinishing());
        assertTrue(page(activity).contains(context.getString(R.string.login_activity_loginfail_text_both)));
        assertEquals(0, AccountManager.get(context).getAccountsByType(TYPE).length);
    }

    @Test
    public void emptyPasswordIsRefusedWithoutAsking() throws Exception {
        // With an empty password the screen stays open, shows the missing-password text and
        // creates no account.
        final AuthenticatorActivity activity = login("ann@example.com", "");
        assertFalse(activity.isFinishing());
        assertTrue(page(activity).contains(context.getString(R.string.login_activity_loginfail_text_pwmissing)));
        assertEquals(0, AccountManager.get(context).getAccountsByType(TYPE).length);
    }

    @Test
    public void updatingThePasswordAnswersTheCaller() throws Exception {
        final Account account = account();
        // Adding the user again with a new password makes the server reject the stored one, so
        // only the new password logs in.
        server.addUser("ann@example.com", "changed");
        final Bundle[] result = new Bundle[1];
        // The response object records the Bundle sent to onResult, so the test can check what the
        // authenticator answered its caller.
        final AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) { result[0] = value; }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { }
        });
        // updateCredentials gives a Bundle with the login intent, like addAccount, so the same
        // login helper can fill it in with the account's name.
        assertTrue(login(new ToodledoAuthenticator(context).updateCredentials(response, account, KEY, null), account.name, "changed").isFinishing());
        assertEquals("changed", AccountManager.get(context).getPassword(account));
        assertEquals(account.name, result[0].getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    /** An account as the login screen leaves it, with the key the authenticator makes. */
    private Account account() {
        // The account is added directly with the right password, and no login screen is used.
        final Account account = new Account("ann@example.com", TYPE);
        final AccountManager am = AccountManager.get(context);
        am.addAccountExplicitly(account, "secret", null);
        // The account name is also written to the preference the settings screen reads, as the
        // login screen would do.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("toodledoCreateRemoveAccount", account.name).commit();
        SyncEntryImpl.enableSync(context, account);
        // The authenticator logs in at the server here, so the key it returns is one the server
        // currently accepts.
        final String key = new ToodledoAuthenticator(context).getAuthToken(null, account, KEY, null)
                .getString(AccountManager.KEY_AUTHTOKEN);
        am.setAuthToken(account, KEY, key);
        // invalidateKey does nothing, so remote keeps using this key even after the server has
        // dropped it.
        remote = new ToodledoHttpClient(new SessionKeyProvider() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public void invalidateKey() {
            }
        }, context);
        return account;
    }

    private SyncResult sync(Account account) {
        return sync(account, false);
    }

    /** A sync whose result must show an error (fails) or none. */
    private SyncResult sync(Account account, boolean fails) {
        final Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        final SyncResult result = new SyncResult();
        new ToodledoSyncAdapter(context).onPerformSync(account, extras, TasksContentProvider.AUTHORITY, null, result);
        assertEquals(result.toString(), fails, result.hasError());
        return result;
    }

    /**
     * Fetches every server task and keys it by title, so a later task with the same title replaces
     * an earlier one in the map.
     */
    private Map<String, ToodledoTask> serverTasks() throws Exception {
        final Map<String, ToodledoTask> tasks = new HashMap<String, ToodledoTask>();
        for (ToodledoTask t : TaskApi.getTasks(remote, true, null, null, null, null, TaskApi.fieldNames).tasks) {
            tasks.put(t.title, t);
        }
        return tasks;
    }

    /**
     * Keys the local tasks by title in the same way, so tests can look up a task by name on either
     * side.
     */
    private Map<String, Task> localTasks() {
        final Map<String, Task> tasks = new HashMap<String, Task>();
        for (Task t : db.queryAllTasks().readAllTasks(true)) {
            tasks.put(t.getTitle(), t);
        }
        return tasks;
    }

    /**
     * Returns the id of the first server folder with this exact name, or -1 when no folder has it.
     */
    private long serverFolder(String name) throws Exception {
        final JSONArray folders = (JSONArray) remote.execute("2/folders/get.php?key=__KEY__", null, true);
        for (int i = 0; i < folders.length(); i++) {
            if (name.equals(folders.getJSONObject(i).getString("name"))) {
                return folders.getJSONObject(i).getLong("id");
            }
        }
        return -1;
    }

    /** A local task and category and a server task and folder; two syncs. */
    private Account syncedAccount() throws Exception {
        // The server gets a Work folder with a task Call Bob that has a note, and the database
        // gets a category Home with a task Buy milk of priority 2; one sync then joins them.
        final Account account = account();
        final JSONObject work = ((JSONArray) remote.execute("2/folders/add.php?key=__KEY__;name=Work;private=0", null, true)).getJSONObject(0);
        // Only title, folder, the value 1 and the note are set; the rest stay null so the server
        // fills in its defaults.
        TaskApi.addTasks(remote, true, Arrays.asList(new ToodledoTask(null, "Call Bob", null, work.getLong("id"),
                null, null, null, null, 1, null, null, null, "about the roof", null, null, false)), TaskApi.fieldNames);
        final Category home = new Category("Home");
        db.updateCategory(context, home);
        final Task milk = new Task();
        milk.setTitle("Buy milk");
        milk.setCategory(home);
        milk.setPriority(2);
        milk.setTaskState(0);
        db.updateTask(context, milk);
        sync(account);
        return account;
    }

    @Test
    public void syncBringsBothSidesTogetherAndASecondSyncChangesNothing() throws Exception {
        final Account account = syncedAccount();

        // After the first sync, each side has the other's task. The local category and the server
        // folder are linked in both directions by the Toodledo id stored on the category.
        final ToodledoTask milk = serverTasks().get("Buy milk");
        assertEquals(Long.valueOf(serverFolder("Home")), milk.folder);
        final Task bob = localTasks().get("Call Bob");
        assertEquals("Work", bob.getCategory().getName());
        assertEquals("about the roof", bob.getNote());
        assertEquals(Long.valueOf(serverFolder("Work")), bob.getCategory().getToodledoId());
        assertEquals(localTasks().get("Buy milk").getPriority(), Integer.valueOf(2));

        // The server's lastEditTask and the local task count are taken before the second sync. If
        // they are unchanged and all counters in stats are zero, that sync wrote nothing.
        final long lastEdit = AccountApi.getAccountInfo(remote, true).lastEditTask;
        final int localCount = localTasks().size();
        final SyncResult second = sync(account);
        assertEquals(lastEdit, AccountApi.getAccountInfo(remote, true).lastEditTask);
        assertEquals(localCount, localTasks().size());
        assertEquals(0, second.stats.numInserts + second.stats.numDeletes + second.stats.numEntries);
    }

    @Test
    public void editsGoBothWays() throws Exception {
        final Account account = syncedAccount();
        // Lets more than a second pass so these edits are newer than the first sync at a
        // one-second resolution.
        Thread.sleep(1100);
        final Task milk = localTasks().get("Buy milk");
        milk.setTitle("Buy oat milk");
        // The local change time is set by hand so the sync sees the task as edited after it was
        // last synced.
        milk.setChanged(new Date());
        db.updateTask(context, milk);
        TaskApi.editTasks(remote, true, Arrays.asList(new ToodledoTask(serverTasks().get("Call Bob").id, "Call Bob today",
                null, null, null, null, null, null, null, null, null, null, null, null, null, false)));

        sync(account);
        assertTrue(serverTasks().containsKey("Buy oat milk"));
        assertEquals("about the roof", localTasks().get("Call Bob today").getNote());
        // Still two server tasks, so the renamed local task was updated on the server and not
        // added a second time.
        assertEquals(2, serverTasks().size());
    }

    @Test
    public void aStateChangedFromAListRowIsSentAndASecondSyncSendsNothing() throws Exception {
        final Account account = syncedAccount();
        Thread.sleep(1100);
        // what the state dialog of a list row does
        final Task milk = localTasks().get("Buy milk");
        // Changes the state through TaskNotifier before saving, the same two steps the list row's
        // state dialog performs.
        TaskNotifier.changeState(context, milk, TaskState.DONE.ordinal());
        db.updateTask(context, milk);

        sync(account);
        // A done local task must show as a completed time above zero on the server. The second
        // sync must leave the server's lastEditTask as it was, so the state is not sent again.
        assertTrue(serverTasks().get("Buy milk").completed > 0);
        assertTrue(localTasks().get("Buy milk").isDone());
        final long lastEdit = AccountApi.getAccountInfo(remote, true).lastEditTask;
        sync(account);
        assertEquals(lastEdit, AccountApi.getAccountInfo(remote, true).lastEditTask);
    }

    @Test
    public void deletionsGoBothWays() throws Exception {
        final Account account = syncedAccount();
        // Deletes locally with the TasksToDo target and deletes the other task on the server, so
        // one sync has to carry a deletion in each direction.
        db.deleteTask(localTasks().get("Buy milk"), TaskDatabase.SyncTarget.TasksToDo);
        TaskApi.deleteTasks(remote, true, Arrays.asList(serverTasks().get("Call Bob").id));

        sync(account);
        assertFalse(serverTasks().containsKey("Buy milk"));
        assertFalse(localTasks().containsKey("Call Bob"));
        assertFalse(localTasks().containsKey("Buy milk"));
    }

    /** The system's token cache: a token not cached is asked of the authenticator (the plain shadow only stores). */
    @Implements(AccountManager.class)
    public static class CachingAccountManager extends ShadowAccountManager {
        @Implementation
        @Override
        protected String blockingGetAuthToken(Account account, String type, boolean notify) {
            String token = super.blockingGetAuthToken(account, type, notify);
            if (token == null) {
                token = new ToodledoAuthenticator(RuntimeEnvironment.getApplication()).getAuthToken(null, account, type, null)
                        .getString(AccountManager.KEY_AUTHTOKEN);
                setAuthToken(account, type, token);
            }
            return token;
        }
    }

    @Test
    @Config(shadows = CachingAccountManager.class)
    public void keyIsCachedAndRenewedWhenTheServerAnswersError2() throws Exception {
        final Account account = account();
        final AccountManager am = AccountManager.get(context);
        // The key stored on the account must equal what getAuthToken answers, so the authenticator
        // reuses its key and does not log in again.
        final String key = am.peekAuthToken(account, KEY);
        assertEquals(key, new ToodledoAuthenticator(context).getAuthToken(null, account, KEY, null).getString(AccountManager.KEY_AUTHTOKEN));
        // After this the server rejects the stored key, and the sync has to invalidate it and
        // fetch a new one through CachingAccountManager.
        server.addUser("ann@example.com", "secret"); // the server drops its keys: the old one answers 2

        sync(account);
        // The renewed key must differ from the old one and must also be stored as user data. A
        // stored last_edit_task value shows the sync went on after the renewal.
        final String renewed = am.peekAuthToken(account, KEY);
        assertFalse(key.equals(renewed));
        assertEquals(renewed, am.getUserData(account, KEY));
        assertNotNull(am.getUserData(account, "com.solroria.taskstodo.toodledo.last_edit_task"));
    }

    /**
     * The sync posts its error notices under the R.id.CategoryDue id, so each new notice replaces
     * the last and this lookup reads the latest.
     */
    private Notification errorNotification() {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(R.id.CategoryDue);
    }

    private String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    @Config(shadows = CachingAccountManager.class)
    public void serverErrorsNotifyAndWrongLoginLeadsToTheLoginScreen() throws Exception {
        final Account account = account();
        // With the server answering 500, the sync must fail and push delayUntil, in seconds, at
        // least 15 minutes ahead, less 5 seconds of slack. For example, at 1000000 seconds it must
        // be at least 1000895.
        server.failWith(500);
        assertTrue(sync(account, true).delayUntil >= System.currentTimeMillis() / 1000 + 15 * 60 - 5);
        assertTrue(text(errorNotification()).startsWith("Toodledo is down for maintenance"));
        // Failure code 7 must give the same delay with the rate-limit text.
        server.failWith(7);
        assertTrue(sync(account, true).delayUntil >= System.currentTimeMillis() / 1000 + 15 * 60 - 5);
        assertTrue(text(errorNotification()).startsWith("Too many requests to Toodledo"));

        // With the failure cleared but the password changed on the server, the sync is expected to
        // end without a SyncResult error. Only the notification reports the refused login.
        server.failWith(0);
        server.addUser("ann@example.com", "changed");
        sync(account);
        final Notification login = errorNotification();
        assertTrue(text(login).startsWith("Toodledo refused the login"));
        // Tapping that notification must open AuthenticatorActivity with the account name already
        // filled in as the username extra.
        final Intent intent = shadowOf(login.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(context, AuthenticatorActivity.class), intent.getComponent());
        assertEquals(account.name, intent.getStringExtra("username"));
    }

    /**
     * Calls the row's click listener directly and then idles the main looper, so dialogs and
     * posted work it starts have run when it returns.
     */
    private static void clickRow(PreferenceActivity activity, String key) {
        final Preference row = activity.getPreferenceScreen().findPreference(key);
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void syncNowWithoutNetworkShowsNoConnection() throws Exception {
        account();
        final PreferenceActivity settings = Robolectric.buildActivity(PreferencesMainPreHoneycombActivity.class).setup().get();
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes Sync now stop before any request.
        shadowOf(cm).setActiveNetworkInfo(null);
        clickRow(settings, "toodledoSyncNow");
        // The toast may come from another thread, so the main looper is idled for up to about five
        // seconds until one shows.
        for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(context.getString(R.string.ToodledoSyncNow_NoNetConnection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoSyncIntervalAndRemovingTheAccountFromSettings() throws Exception {
        final Account account = account();
        final ActivityController<PreferencesMainPreHoneycombActivity> controller =
                Robolectric.buildActivity(PreferencesMainPreHoneycombActivity.class).setup();
        // opening the page keeps the periodic sync of the new account
        assertEquals(3600, ContentResolver.getPeriodicSyncs(account, TasksContentProvider.AUTHORITY).get(0).period);
        final android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is written to false before the click, so the row's listener and the pause
        // and resume act on the value as it is then stored.
        prefs.edit().putBoolean("toodledoAutoSync", false).commit();
        clickRow(controller.get(), "toodledoAutoSync");
        controller.pause().resume();
        // With auto sync off, both the automatic flag and every periodic sync of the account must
        // be gone.
        assertFalse(ContentResolver.getSyncAutomatically(account, TasksContentProvider.AUTHORITY));
        assertTrue(ContentResolver.getPeriodicSyncs(account, TasksContentProvider.AUTHORITY).isEmpty());
        // The interval preference value 60 must come back as a period of 3600 seconds after the
        // screen resumes.
        prefs.edit().putBoolean("toodledoAutoSync", true).putString("toodledoSyncInterval", "60").commit();
        controller.pause().resume();
        assertEquals(3600, ContentResolver.getPeriodicSyncs(account, TasksContentProvider.AUTHORITY).get(0).period);

        // The remove row asks for confirmation first; only the positive button removes the
        // account, its periodic sync and the stored sync account.
        clickRow(controller.get(), "toodledoCreateRemoveAccount");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AccountManager.get(context).getAccountsByType(TYPE).length);
        assertTrue(ContentResolver.getPeriodicSyncs(account, TasksContentProvider.AUTHORITY).isEmpty());
        assertEquals(null, ToodledoSettings.getSyncAccount(context));
    }

    @Test
    public void fullSyncFromSettingsResetsTheStateAndMatchesEverythingAgain() throws Exception {
        final Account account = syncedAccount();
        // The server id of Home is kept to check that the full sync matches the existing folder
        // and does not add another.
        final long homeId = serverFolder("Home");
        final PreferenceActivity settings = Robolectric.buildActivity(PreferencesMainPreHoneycombActivity.class).setup().get();
        clickRow(settings, "toodledoFullSyncNow");
        // The full sync row resets last_edit_task to 0 and clears the Toodledo id of the local
        // categories, so the next sync has to match everything again.
        assertEquals("0", AccountManager.get(context).getUserData(account, "com.solroria.taskstodo.toodledo.last_edit_task"));
        assertEquals(null, localTasks().get("Buy milk").getCategory().getToodledoId());

        // After the sync, last_edit_task must again equal the server's lastEditTask, and both
        // sides must still hold exactly two tasks. Home must map to the same folder id as before.
        sync(account);
        assertEquals("" + AccountApi.getAccountInfo(remote, true).lastEditTask,
                AccountManager.get(context).getUserData(account, "com.solroria.taskstodo.toodledo.last_edit_task"));
        assertEquals(2, serverTasks().size());
        assertEquals(2, localTasks().size());
        assertEquals(Long.valueOf(homeId), localTasks().get("Buy milk").getCategory().getToodledoId());
        assertEquals(homeId, serverFolder("Home"));
    }
}
