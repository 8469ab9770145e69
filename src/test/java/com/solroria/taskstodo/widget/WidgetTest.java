/*
 * Tests the home-screen widgets with Robolectric's ShadowAppWidgetManager as the host. addWidget
 * registers a provider and binds an id, update sends ACTION_APPWIDGET_UPDATE straight to a
 * provider instance, and text reads TextViews from the views the host last rendered. Widget
 * settings live in default SharedPreferences under keys ending in the widget id; tests write them
 * before an update so the provider reads them while drawing. The tests also cover the configurator
 * activities, TaskWidgetService's row factory and SelectStatusDialogActivity.
 */
package com.solroria.taskstodo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskState;
import com.solroria.taskstodo.preferences.WidgetPreferences;
import com.solroria.taskstodo.ui.task.SelectStatusDialogActivity;
import com.solroria.taskstodo.ui.task.TaskActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Robolectric's AppWidgetManager is the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager gm = AppWidgetManager.getInstance(context);
    /**
     * The shadow installs providers, binds ids and hands back the view rendered for each id.
     */
    private final ShadowAppWidgetManager home = shadowOf(gm);

    @Before
    public void setClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** The host binds a new widget of the provider, as after the user picked it. */
    private int addWidget(Class<?> provider, Class<?> configurator, int appWidgetId) {
        // Registers the provider with its configurator, then binds the given id to it; the id is
        // returned unchanged.
        final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        info.configure = new ComponentName(context, configurator);
        home.addInstalledProvider(info);
        home.bindAppWidgetId(appWidgetId, info.provider);
        return appWidgetId;
    }

    /**
     * Stores a task that has only a title; tests later read its id.
     */
    private static Task addTask(Context context, String title) {
        final Task task = new Task();
        task.setTitle(title);
        TaskDatabase.getInstance(context).updateTask(context, task);
        return task;
    }

    private String text(int appWidgetId, int viewId) {
        // Reads text from the view the host last rendered for that widget id, so it reflects the
        // latest update.
        return ((TextView) home.getViewFor(appWidgetId).findViewById(viewId)).getText().toString();
    }

    /** The host's update broadcast, which goes to the widget's provider only. */
    private void update(AppWidgetProvider provider, int appWidgetId) {
        // Sends the update to this provider object only, with the one id in EXTRA_APPWIDGET_IDS.
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId }));
    }

    /** The widget shows the predefined view "All". */
    private void showAllTasks(int appWidgetId) {
        // Writes the widget's view key with value 0, which the doc comment above names as "All".
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("widget_hc_taskListView" + appWidgetId, 0).commit();
    }

    @Test
    public void configuratorSaveWritesTheSettingsAndDrawsTheWidget() {
        final int id = addWidget(TaskWidget4x2.class, TaskWidgetConfiguratorActivity.class, 11);
        final ActivityController<TaskWidgetConfiguratorActivity> controller = Robolectric.buildActivity(TaskWidgetConfiguratorActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        final Activity activity = controller.get();
        // Toggles the priority box; after saving, priority is off and status stays on.
        activity.findViewById(R.id.Priority).performClick();
        activity.findViewById(R.id.PositiveButton).performClick();

        assertFalse(TaskWidgetConfiguratorActivity.isPriorityShown(context, id));
        assertTrue(TaskWidgetConfiguratorActivity.isStatusShown(context, id));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
        // Saving also draws the widget; with no tasks, the total reads 0.
        assertEquals("0", text(id, R.id.TaskNo_Total));
    }

    @Test
    public void classicWidgetShowsTheTasksAndPagesDown() {
        addTask(context, "Buy milk");
        addTask(context, "Call Bob");
        addTask(context, "Pay rent");
        final int id = addWidget(TaskWidget4x2.class, TaskWidgetConfiguratorActivity.class, 12);
        showAllTasks(id);
        update(new TaskWidget4x2(), id);
        // Three tasks with two per page: the first page shows 1 to 2 of 3.
        assertEquals("1", text(id, R.id.TaskNo_Startp));
        assertEquals("2", text(id, R.id.TaskNo_Endp));
        assertEquals("3", text(id, R.id.TaskNo_Total));

        home.getViewFor(id).findViewById(R.id.DownButtonP).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Down moves the zero-based start index from 0 to 2, shown one-based as 3, so the first
        // panel holds the third task.
        assertEquals("3", text(id, R.id.TaskNo_Startp));
        assertEquals(2, WidgetPreferences.getStartIndex(context, id));
        final View panel = home.getViewFor(id).findViewById(R.id.taskp1);
        assertEquals("Pay rent", ((TextView) panel.findViewById(R.id.Title)).getText().toString());
    }

    @Test
    public void dataUpdatedRedrawsTheWidget() {
        final int id = addWidget(TaskWidget4x4.class, TaskWidgetConfiguratorActivity.class, 13);
        showAllTasks(id);
        update(new TaskWidget4x4(), id);
        assertEquals("0", text(id, R.id.TaskNo_Total));

        addTask(context, "Water plants");
        // Adding a task alone redraws the widget once the looper idles, with no explicit update
        // call.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1", text(id, R.id.TaskNo_Total));
    }

    @Test
    public void deletingAWidgetForgetsItsPage() {
        final int id = addWidget(TaskWidget4x2.class, TaskWidgetConfiguratorActivity.class, 14);
        WidgetPreferences.setStartIndex(context, id, 4);
        // The deleted broadcast is addressed to the provider's component and carries the id whose
        // keys should go.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(context, TaskWidget4x2.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // The start index stored above as 4 must be removed along with the widget.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("widgetStartIndex_" + id));
    }

    @Test
    public void collectionFactoryListsTheViewsTasksWithThemeAndFontScale() {
        addTask(context, "Buy milk");
        addTask(context, "Call Bob");
        final int id = addWidget(TaskWidgetHC.class, TaskWidgetConfiguratorActivity.class, 15);
        showAllTasks(id);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("widget_hc_theme" + id, 1).putInt("widget_hc_fontSize" + id, 3).commit();
        update(new TaskWidgetHC(), id);
        assertEquals(View.VISIBLE, home.getViewFor(id).findViewById(R.id.TaskList).getVisibility());

        // The factory is made for this widget id; onCreate must run before getCount and getViewAt.
        final RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(TaskWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        factory.onCreate();
        assertEquals(2, factory.getCount());
        // Applies the RemoteViews of position 1 into a throwaway parent; positions are zero-based,
        // so this is the second task.
        final View row = factory.getViewAt(1).apply(context, new FrameLayout(context));
        final TextView title = (TextView) row.findViewById(R.id.Title);
        assertEquals("Call Bob", title.getText().toString());
        // Expected pixels are 16 × 1.30 × scaledDensity; for example, 20.8 at a scaled density of
        // 1.
        assertEquals(16 * 1.30f * context.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01f);
        assertEquals(R.layout.task_widget_hc_dark_task, factory.getViewAt(1).getLayoutId());
    }

    @Test
    public void aTouchOnTheCollectionWidgetOpensTheTaskListOrNothingAsConfigured() {
        final int id = addWidget(TaskWidgetHC.class, TaskWidgetConfiguratorActivity.class, 18);
        update(new TaskWidgetHC(), id);
        // With the default touch setting, a tap opens TaskActivity.
        home.getViewFor(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TaskActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // After touchActionBackground is set to 1 and the widget redrawn, a tap starts nothing.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("widget_hc_touchActionBackground" + id, 1).commit();
        update(new TaskWidgetHC(), id);
        home.getViewFor(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void iconsOnlyButtonsStartNewTaskVoiceAndSettings() {
        final int id = addWidget(TaskWidgetIconsOnly.class, TaskWidgetIconsOnlyConfiguratorActivity.class, 16);
        update(new TaskWidgetIconsOnly(), id);
        final View widget = home.getViewFor(id);

        widget.findViewById(R.id.NewTextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.solroria.taskstodo.action.NEW_ITEM", started.getAction());
        // The text button starts a new task without the voice extra; the speech button sets it.
        assertFalse(started.getBooleanExtra("START_VOICE_RECOGNITION_EXTRA", false));

        widget.findViewById(R.id.NewSpeechButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("START_VOICE_RECOGNITION_EXTRA", false));

        widget.findViewById(R.id.WidgetConfigurationButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TaskWidgetIconsOnlyConfiguratorActivity.class.getName(), started.getComponent().getClassName());
        // The settings button opens the icons-only configurator for this very widget id.
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.SyncButton).getVisibility());
    }

    @Test
    public void iconsOnlyConfiguratorCannotSaveWithoutAnIcon() {
        final int id = addWidget(TaskWidgetIconsOnly.class, TaskWidgetIconsOnlyConfiguratorActivity.class, 17);
        final Activity activity = Robolectric.buildActivity(TaskWidgetIconsOnlyConfiguratorActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // Save stays enabled before each click, so only after all four icons are unticked does it
        // turn off.
        for (int box : new int[] { R.id.Widget_Show_Settings, R.id.Widget_Show_Sync, R.id.Widget_Show_New_Speech, R.id.Widget_Show_New_Text }) {
            assertTrue(activity.findViewById(R.id.PositiveButton).isEnabled());
            activity.findViewById(box).performClick();
        }
        assertFalse(activity.findViewById(R.id.PositiveButton).isEnabled());
    }

    @Test
    public void chosenStateIsSavedThroughTheStateDialog() {
        final Task task = addTask(context, "Buy milk");
        final SelectStatusDialogActivity activity = Robolectric.buildActivity(SelectStatusDialogActivity.class,
                new Intent().putExtra("ITEM_TO_EDIT_ID", task.getId())).setup().get();
        // The state dialog is the fragment tagged "Dialog 16".
        final ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag("Dialog 16").getView()
                .findViewById(android.R.id.list);
        assertEquals(TaskState.TODO.ordinal(), list.getCheckedItemPosition());

        // Rows follow TaskState order, so clicking the DONE ordinal saves DONE and finishes the
        // activity.
        list.performItemClick(null, TaskState.DONE.ordinal(), TaskState.DONE.ordinal());

        assertEquals(TaskState.DONE, TaskDatabase.getInstance(context).findTask(task.getId()).getState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stateDialogActivityEndsForAnUnknownTask() {
        // No task has id 99, so the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(SelectStatusDialogActivity.class, new Intent().putExtra("ITEM_TO_EDIT_ID", 99L))
                .setup().get().isFinishing());
    }
}
