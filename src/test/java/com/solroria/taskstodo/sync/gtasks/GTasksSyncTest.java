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

import com.google.api.services.tasks.model.Task;
import com.solroria.taskstodo.database.Task2;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TasksContentProvider;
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

import java.lang.reflect.Field;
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
    private TasksServer server;

    @Before
    public void setUp() throws Exception {
        server = TasksServer.start(0);
        AppConfig.getProperty("GTasksRootUrl");
        final Field properties = AppConfig.class.getDeclaredField("properties");
        properties.setAccessible(true);
        ((Properties) properties.get(null)).setProperty("GTasksRootUrl", server.rootUrl());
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
        assertEquals(2, chooser.getListView().getCount());
        shadowOf(chooser.getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(account.name, GTasksAccountSettings.getAccountName(context));
        assertTrue(ContentResolver.getSyncAutomatically(account, TasksContentProvider.AUTHORITY));
        assertTrue(chooser.isFinishing());

        shadowOf(Robolectric.setupActivity(GTasksAccountConfigurator.class).getListView()).performItemClick(0);
        assertNull(GTasksAccountSettings.getAccountName(context));
        assertFalse(ContentResolver.getSyncAutomatically(account, TasksContentProvider.AUTHORITY));
    }

    private void sync() {
        final SyncResult result = new SyncResult();
        final Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        new GTasksSyncAdapter(context).onPerformSync(account, extras, TasksContentProvider.AUTHORITY, null, result);
        assertFalse(result.toString(), result.hasError());
    }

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
        final Task2 milk = new Task2();
        milk.setTitle("Buy milk");
        db.updateTask(context, milk);
        api.insertTask("@default", new Task().setTitle("Call Bob").setNotes("at noon"));

        sync();
        final String bobId = byTitle(api).get("Call Bob").getId();
        assertTrue(byTitle(api).containsKey("Buy milk"));
        assertEquals("at noon", db.findByGoogleTasksId(bobId).getNote());

        final Task2 oat = db.findTask(milk.getId());
        oat.setTitle("Buy oat milk");
        oat.setChanged(new Date());
        db.updateTask(context, oat);
        Thread.sleep(1100); // remote times are compared to the second: the remote edit comes after the sync's local writes
        api.updateTask("@default", bobId, byTitle(api).get("Call Bob").setStatus("completed"));
        sync();
        assertTrue(byTitle(api).containsKey("Buy oat milk"));
        assertTrue(db.findByGoogleTasksId(bobId).isDone());

        db.deleteTask(db.findTask(milk.getId()), TaskDatabase.SyncTarget.TasksToDo);
        Thread.sleep(1100);
        api.deleteTask("@default", bobId);
        sync();
        assertTrue(byTitle(api).get("Buy oat milk").getDeleted());
        assertTrue(db.findByGoogleTasksId(bobId).isDeleted());
    }
}
