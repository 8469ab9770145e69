/*
 * Tests the Google Tasks account chooser, the sync adapter and the sync settings against a local
 * Tasks server. setUp starts the server for each test and tearDown stops it. setUp points
 * AppConfig's GTasksRootUrl at that server by writing into its static properties through
 * reflection. It also registers one Google account with an auth token, which GoogleTasksApi
 * instances use to read and change the remote side directly. Each sync test stores the account
 * name, makes changes on one or both sides, runs sync() and compares local and remote by title or
 * id.
 */
package com.solroria.taskstodo.sync.gtasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.app.Fragment;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.google.api.services.tasks.model.Task;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.taskstodo.preferences.PreferencesFragment;
import com.solroria.taskstodo.preferences.PreferencesMainSinceHoneycombActivity;
import com.solroria.taskstodo.sync.SyncEntryImpl;
import com.solroria.taskstodo.sync.gtasks.adapter.GTasksSyncAdapter;
import com.solroria.taskstodo.sync.gtasks.adapter.GoogleTasksApi;
import com.solroria.taskstodo.sync.gtasks.adapter.GoogleTasksSyncContext;
import com.solroria.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContentResolver.Status;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import gtasks.stub.TasksServer;

/** Google account choice and two-way sync against the Tasks API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GTasksSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Account account = new Account("ann@gmail.com", "com.google");
    /**
     * A new server is started for each test.
     */
    private TasksServer server;

    @Before
    public void setUp() throws Exception {
        server = TasksServer.start(0);
        AppConfig.getProperty("GTasksRootUrl");
        // The properties field is private. It is opened by reflection and its root URL is replaced
        // with the local server's, so the API classes reach that server.
        final Field properties = AppConfig.class.getDeclaredField("properties");
        properties.setAccessible(true);
        ((Properties) properties.get(null)).setProperty("GTasksRootUrl", server.rootUrl());
        // The account and a token of the Tasks type are both registered, so getting a token needs
        // no authenticator. The same token is given to GoogleTasksApi in the tests.
        shadowOf(AccountManager.get(context)).addAccount(account);
        AccountManager.get(context).setAuthToken(account, GoogleTasksSyncContext.AUTH_TOKEN_TYPE, "token-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void choosingAnAccountEnablesSyncAndNoneTurnsItOff() {
        final GTasksAccountConfigurator chooser = Robolectric.setupActivity(GTasksAccountConfigurator.class);
        // There are two rows: row 0 for no account, then the registered account.
        assertEquals(2, chooser.getListView().getCount());
        shadowOf(chooser.getListView()).performItemClick(1);
        // Idles the looper so the posted work from the choice runs before the stored name,
        // automatic sync and finishing state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(account.name, GTasksAccountSettings.getAccountName(context));
        assertTrue(ContentResolver.getSyncAutomatically(account, TasksContentProvider.AUTHORITY));
        assertTrue(chooser.isFinishing());

        // Row 0 clears the stored name and turns automatic sync off for the account.
        shadowOf(Robolectric.setupActivity(GTasksAccountConfigurator.class).getListView()).performItemClick(0);
        assertNull(GTasksAccountSettings.getAccountName(context));
        assertFalse(ContentResolver.getSyncAutomatically(account, TasksContentProvider.AUTHORITY));
    }

    /**
     * Runs one manual sync on the test thread by calling onPerformSync directly with no provider
     * client. It fails on any error counted in the result, and returns the result so a caller can
     * read its stats.
     */
    private SyncResult sync() {
        final SyncResult result = new SyncResult();
        final Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        new GTasksSyncAdapter(context).onPerformSync(account, extras, TasksContentProvider.AUTHORITY, null, result);
        assertFalse(result.toString(), result.hasError());
        return result;
    }

    /**
     * Maps the default list's tasks by title. With equal titles only the last one would be kept.
     */
    private static Map<String, Task> byTitle(GoogleTasksApi api) throws Exception {
        final Map<String, Task> tasks = new HashMap<String, Task>();
        for (Task task : api.listTasks("@default", 0)) {
            tasks.put(task.getTitle(), task);
        }
        return tasks;
    }

    @Test
    public void syncSendsAndFetchesUpdatesAndDeletes() throws Exception {
        GTasksAccountSettings.setAccountName(context, account.name);
        final TaskDatabase db = TaskDatabase.getInstance(context);
        final GoogleTasksApi api = new GoogleTasksApi("token-1");
        final com.solroria.taskstodo.database.Task milk = new com.solroria.taskstodo.database.Task();
        milk.setTitle("Buy milk");
        db.updateTask(context, milk);
        // One task is made on each side before the first sync, so the sync must both send and
        // fetch.
        api.insertTask("@default", new Task().setTitle("Call Bob").setNotes("at noon"));

        sync();
        // The remote id is how the local copy is found from now on.
        final String bobId = byTitle(api).get("Call Bob").getId();
        assertTrue(byTitle(api).containsKey("Buy milk"));
        assertEquals("at noon", db.findByGoogleTasksId(bobId).getNote());

        final com.solroria.taskstodo.database.Task oat = db.findTask(milk.getId());
        oat.setTitle("Buy oat milk");
        // The changed time is set to now, after the first sync, so the local edit is newer than
        // it.
        oat.setChanged(new Date());
        db.updateTask(context, oat);
        Thread.sleep(1100); // remote times are compared to the second: the remote edit comes after the sync's local writes
        // A remote edit marking the task completed must arrive locally as done.
        api.updateTask("@default", bobId, byTitle(api).get("Call Bob").setStatus("completed"));
        sync();
        assertTrue(byTitle(api).containsKey("Buy oat milk"));
        assertTrue(db.findByGoogleTasksId(bobId).isDone());

        db.deleteTask(db.findTask(milk.getId()), TaskDatabase.SyncTarget.TasksToDo);
        Thread.sleep(1100);
        api.deleteTask("@default", bobId);
        sync();
        // The local deletion shows on the server as a task flagged deleted rather than one missing
        // from the list. The remote deletion marks the local row deleted.
        assertTrue(byTitle(api).get("Buy oat milk").getDeleted());
        assertTrue(db.findByGoogleTasksId(bobId).isDeleted());
    }

    @Test
    public void aDeletionOnGoogleLeavesTheToodledoValuesAlone() throws Exception {
        GTasksAccountSettings.setAccountName(context, account.name);
        final TaskDatabase db = TaskDatabase.getInstance(context);
        final GoogleTasksApi api = new GoogleTasksApi("token-1");
        final com.solroria.taskstodo.database.Task milk = new com.solroria.taskstodo.database.Task();
        milk.setTitle("Buy milk");
        milk.setToodledoId(7L); // also on Toodledo
        db.updateTask(context, milk);
        sync();
        Thread.sleep(1100);
        api.deleteTask("@default", byTitle(api).get("Buy milk").getId());
        sync();
        assertTrue(db.findTask(milk.getId()).isDeleted());
        // The task is marked deleted, but its Toodledo deletion field stays null.
        assertNull(db.findTask(milk.getId()).getToodledoDeleted());
    }

    @Test
    public void aCategoryDeletedLocallyDeletesItsListAndStaysDeleted() throws Exception {
        GTasksAccountSettings.setAccountName(context, account.name);
        final TaskDatabase db = TaskDatabase.getInstance(context);
        // Syncing a new category creates a remote list, and the list's id is stored on the
        // category.
        db.updateCategory(context, new Category("Errands"));
        sync();
        final Category errands = db.queryCategoryByName("Errands").readAll().get(0);
        final String listId = errands.getGTasksId();

        // The deletion targets the app side, and the next sync carries it to the server.
        db.deleteCategory(errands, TaskDatabase.SyncTarget.TasksToDo);
        sync();
        for (com.google.api.services.tasks.model.TaskList list : new GoogleTasksApi("token-1").listTaskLists()) {
            // No remote list keeps the deleted category's id.
            assertFalse(list.getId().equals(listId));
        }
        // A query by name no longer returns the category after the sync.
        assertTrue(db.queryCategoryByName("Errands").readAll().isEmpty());
    }

    @Test
    public void aRefusedTokenShowsTheErrorAndWithNoAccountTheAddAccountFlowRuns() throws Exception {
        final ShadowAccountManager accounts = shadowOf(AccountManager.get(context));
        // no token and no authenticator to grant one: the request is refused
        accounts.addAccount(new Account("bob@gmail.com", "com.google"));
        final GTasksAccountConfigurator chooser = Robolectric.setupActivity(GTasksAccountConfigurator.class);
        // Row 2 picks the account that has no token.
        shadowOf(chooser.getListView()).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The toast must begin with the authentication error text formatted with an empty
        // argument. What follows is not checked, and no account name may be stored.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(
                MessageFormat.format(context.getString(R.string.authentication_error), "")));
        assertNull(GTasksAccountSettings.getAccountName(context));
        assertTrue(chooser.isFinishing());

        // With no accounts and an authenticator for the Google type, the chooser starts the
        // add-account flow instead of listing accounts.
        accounts.removeAllAccounts();
        accounts.addAuthenticator("com.google");
        final List<Runnable> background = new ArrayList<Runnable>();
        // Background tasks are collected instead of run, so the test can add the account before
        // the flow's background step goes on.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        final GTasksAccountConfigurator adding = Robolectric.setupActivity(GTasksAccountConfigurator.class);
        // No list adapter is set while the flow is pending.
        assertNull(adding.getListAdapter());
        // the user adds an account on the system's screen (the shadow names it some_user@gmail.com)
        final Account added = new Account("some_user@gmail.com", "com.google");
        accounts.addAccount(added);
        AccountManager.get(context).setAuthToken(added, GoogleTasksSyncContext.AUTH_TOKEN_TYPE, "token-2");
        // Runs the queued background step, then idles the looper so its result is applied on the
        // main thread.
        background.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The new account is stored, set to sync automatically, and the chooser closes.
        assertEquals(added.name, GTasksAccountSettings.getAccountName(context));
        assertTrue(ContentResolver.getSyncAutomatically(added, TasksContentProvider.AUTHORITY));
        assertTrue(adding.isFinishing());
    }

    /**
     * Returns the titles of the list's tasks that are not flagged deleted. getDeleted may be null,
     * which Boolean.TRUE.equals counts as not deleted.
     */
    private static List<String> titles(GoogleTasksApi api, String listId) throws Exception {
        final List<String> titles = new ArrayList<String>();
        for (Task task : api.listTasks(listId, 0)) {
            if (!Boolean.TRUE.equals(task.getDeleted())) {
                titles.add(task.getTitle());
            }
        }
        return titles;
    }

    @Test
    public void listsAndCategoriesMatchAMovedTaskChangesListAndAFullSyncChangesNothing() throws Exception {
        GTasksAccountSettings.setAccountName(context, account.name);
        final TaskDatabase db = TaskDatabase.getInstance(context);
        final GoogleTasksApi api = new GoogleTasksApi("token-1");
        final Category errands = new Category("Errands");
        db.updateCategory(context, errands);
        final com.solroria.taskstodo.database.Task report = new com.solroria.taskstodo.database.Task();
        report.setTitle("Report");
        report.setCategory(errands);
        db.updateTask(context, report);
        // A list and a task created only on the server, for the sync to pull in as a new category
        // and task.
        final String homeId = api.insertTaskList("Home").getId();
        api.insertTask(homeId, new Task().setTitle("Paint"));

        sync();
        final Category home = db.queryCategoryByName("Home").readAll().get(0);
        assertEquals(homeId, home.getGTasksId());
        // The first sync maps the remote list to a local category of the same name that carries
        // the list id, and links the fetched task to it.
        assertEquals(home.getId(), db.findByGoogleTasksId(api.listTasks(homeId, 0).get(0).getId()).getCategory().getId());
        final String errandsId = db.queryCategoryByName("Errands").readAll().get(0).getGTasksId();
        // The local category gets a new remote list that holds its task.
        assertEquals(Arrays.asList("Report"), titles(api, errandsId));

        final com.solroria.taskstodo.database.Task moved = db.findTask(report.getId());
        // Moving the task to the other category and marking it changed must move it between the
        // remote lists.
        moved.setCategory(home);
        moved.setChanged(new Date());
        db.updateTask(context, moved);
        sync();
        assertEquals(Arrays.asList(), titles(api, errandsId));
        assertEquals(new HashSet<String>(Arrays.asList("Paint", "Report")), new HashSet<String>(titles(api, homeId)));
        assertEquals(home.getId(), db.findTask(report.getId()).getCategory().getId());

        // Counts are taken before the full sync, to show it adds nothing on either side.
        final int remoteTasks = api.listTasks(homeId, 0).size();
        final int localTasks = db.queryAllTasks().readAllTasks(true).size();
        // Clearing the stored sync state makes the next run start over, matching both sides again.
        GoogleTasksSyncContext.resetSyncState(context);
        sync();
        // A second run after that must find nothing to do: its insert, entry and delete counters
        // must add up to 0.
        final SyncResult again = sync();
        assertEquals(remoteTasks, api.listTasks(homeId, 0).size());
        assertEquals(localTasks, db.queryAllTasks().readAllTasks(true).size());
        // The first category found for the list is still the original one.
        assertEquals(home.getId(), db.findCategoryByListId(homeId).readAll().get(0).getId());
        assertEquals(0, again.stats.numInserts + again.stats.numEntries + again.stats.numDeletes);
    }

    @Test
    public void settingsRowsTurnAutoSyncOffSetTheIntervalAndRequestSyncs() throws Exception {
        GTasksAccountSettings.setAccountName(context, account.name);
        // Turns sync on for the account, so the settings page starts with automatic sync checked.
        SyncEntryImpl.enableSync(context, account);
        // Opens the settings activity straight on the Google sync screen by passing the fragment
        // class and a screen argument in the intent extras.
        final Intent page = new Intent(context, PreferencesMainSinceHoneycombActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferencesFragment.class.getName());
        final Bundle args = new Bundle();
        args.putString("screen", "gTasksSyncScreen");
        page.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
        final ActivityController<PreferencesMainSinceHoneycombActivity> controller =
                Robolectric.buildActivity(PreferencesMainSinceHoneycombActivity.class, page).setup();
        PreferencesFragment fragment = null;
        // Keeps the last preference fragment found.
        for (Fragment f : controller.get().getFragmentManager().getFragments()) {
            fragment = f instanceof PreferencesFragment ? (PreferencesFragment) f : fragment;
        }
        assertEquals(MessageFormat.format(context.getString(R.string.GTasksSelectAccount_Summary_Account), account.name),
                fragment.findPreference("gTasksAccount").getSummary());

        ((ListPreference) fragment.findPreference("gTasksSyncInterval")).setValue("120");
        // Checks come after a pause and resume. Value 120 is minutes, shown as 2 hours and
        // registered as one periodic sync of 2 × 60 × 60 = 7200 seconds.
        controller.pause().resume();
        assertEquals("2 hours", fragment.findPreference("gTasksSyncInterval").getSummary());
        final Status status = ShadowContentResolver.getStatus(account, TasksContentProvider.AUTHORITY);
        assertEquals(1, status.syncs.size());
        assertEquals(2 * 60 * 60, status.syncs.get(0).period);

        final CheckBoxPreference autoSync = (CheckBoxPreference) fragment.findPreference("gTasksAutoSync");
        assertTrue(autoSync.isChecked());
        // Unchecking turns automatic sync off at once. After the next resume the box shows
        // unchecked and no periodic sync is left.
        click(autoSync);
        assertFalse(ContentResolver.getSyncAutomatically(account, TasksContentProvider.AUTHORITY));
        controller.pause().resume();
        assertFalse(autoSync.isChecked());
        assertTrue(status.syncs.isEmpty());

        // A sync first stores a category for the default list. The full-sync row then clears that
        // mapping, so no category is found for the list id.
        sync();
        final String defaultListId = new GoogleTasksApi("token-1").getTaskList("@default").getId();
        assertFalse(TaskDatabase.getInstance(context).findCategoryByListId(defaultListId).readAll().isEmpty());
        click(fragment.findPreference("gTasksFullSyncNow"));
        assertTrue(TaskDatabase.getInstance(context).findCategoryByListId(defaultListId).readAll().isEmpty());
        // Sync now issues another request. The loop polls up to 100 times at 20 ms, about two
        // seconds, idling the looper each time until two requests in all are counted.
        click(fragment.findPreference("gTasksSyncNow"));
        for (int i = 0; i < 100 && status.syncRequests < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, status.syncRequests);
    }

    /**
     * Calls the row's click listener directly instead of tapping a view. The row must have a
     * listener set but need not be on screen.
     */
    private static void click(Preference row) {
        row.getOnPreferenceClickListener().onPreferenceClick(row);
    }
}
