/*
 * Drives the settings screens under Robolectric. openPage starts the header-list activity, clicks
 * the header with the matching title resource and returns the preference fragment it shows. click
 * taps a row of that fragment's list. The tests change values on the display, new-tasks and sync
 * pages and check the effects elsewhere: the font scale read by PreferenceSettings, the fields of
 * a task made by Task.newDefault, and the enabled states and summaries of the sync rows. The main
 * looper is idled after clicks so that posted fragment changes and dialog results run before the
 * checks.
 */
package com.solroria.taskstodo.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.Preference;
import android.text.format.Time;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.MessageFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /** Opens the settings, clicks the header with the given title and returns its page. */
    static PreferencesFragment openPage(int titleRes) {
        final PreferencesMainSinceHoneycombActivity activity =
                Robolectric.buildActivity(PreferencesMainSinceHoneycombActivity.class).setup().get();
        final ListView list = activity.getListView();
        final ListAdapter headers = list.getAdapter();
        int position = 0;
        // Walks the headers until a title resource matches. With no match the loop reads past the
        // last header and the test errors there.
        while (((PreferenceActivity.Header) headers.getItem(position)).titleRes != titleRes) {
            position++;
        }
        // A disabled header would not open its page, so it is checked first.
        assertTrue(headers.isEnabled(position));
        Shadows.shadowOf(list).performItemClick(position);
        // The fragment change from the click is posted, and idling runs it before the fragments
        // are searched.
        ShadowLooper.idleMainLooper();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof PreferencesFragment) {
                return (PreferencesFragment) f;
            }
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void fontSizeChosenOnTheDisplayPageScalesTheText() {
        // Before any choice the scale is 1.0.
        assertEquals(1.0f, PreferenceSettings.getFontScale(RuntimeEnvironment.getApplication()), 0.001f);

        final ListPreference fontSize = (ListPreference) openPage(R.string.Prefs_Display).findPreference("fontSize");
        fontSize.setValueIndex(3); // "Extra large"

        // Index 3 of the list maps to a scale of 1.3.
        assertEquals(1.3f, PreferenceSettings.getFontScale(RuntimeEnvironment.getApplication()), 0.001f);
    }

    @Test
    public void newTaskTakesTheDefaultsChosenOnTheNewTasksPage() {
        // Aligns the emulated clock with real time, so "tomorrow" below matches the default due
        // date.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        final Context context = RuntimeEnvironment.getApplication();
        final PreferencesFragment page = openPage(R.string.Prefs_NewTasks);
        ((ListPreference) page.findPreference("defaultPriority")).setValueIndex(2);
        ((ListPreference) page.findPreference("defaultTaskstate")).setValueIndex(1);
        ((ListPreference) page.findPreference("defaultDueDate")).setValue("1");
        ((ListPreference) page.findPreference("defaultRepetition")).setValueIndex(2);
        ((ListPreference) page.findPreference("defaultRelativeAlertTime")).setValue("15");
        // the due time is set in the time dialog
        final TimePreference dueTime = (TimePreference) page.findPreference("defaultDueTime");
        // Opening the row shows the time dialog, and the preference's picker is then set directly.
        click(page, dueTime);
        final Time nineThirty = new Time();
        // Time.set takes second, minute, hour, day, month and year, so this is 9:30:00. Only the
        // hour and minute are checked.
        nineThirty.set(0, 30, 9, 1, 1, 2000);
        dueTime.timePicker.setDateTime(nineThirty);
        // The positive button stores the picked time, and the looper is idled so the result is
        // applied.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        final Task task = Task.newDefault(context);
        // Priority index 2 gives 2, and state index 1 gives STARTED.
        assertEquals(Integer.valueOf(2), task.getPriority());
        assertEquals(TaskState.STARTED, task.getState());
        final Calendar due = Calendar.getInstance();
        due.setTime(task.getDue());
        // Due value "1" puts the due day one day after today. Comparing day of year still works
        // across a year end, since both calendars roll over alike.
        final Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, due.get(Calendar.MINUTE));
        // With a due time set, the task is not due the whole day.
        assertEquals(Boolean.FALSE, task.getDueWholeDay());
        // Repetition index 2 and alert value 15 turn into these texts.
        assertEquals("every week relative to due date", task.getRepetition());
        assertEquals("active alarm 15 minutes before due", task.getAlarm());

        // "None" in the time dialog clears the time: a new task is due all day
        click(page, dueTime);
        // The negative button of the same dialog clears the stored time.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.TRUE, Task.newDefault(context).getDueWholeDay());
    }

    @Test
    public void syncPagesAreOnInTheProBuildAndShowTheirAccountState() {
        final Context context = RuntimeEnvironment.getApplication();
        final PreferencesFragment toodledo = openPage(R.string.Prefs_Toodledo);
        // The Toodledo page is usable. With no account configured, its account row shows the
        // unconfigured title and sync now is disabled.
        assertTrue(toodledo.getPreferenceScreen().isEnabled());
        assertEquals(context.getString(R.string.ToodledoCreateRemoveAccount_Title_Unconfigured),
                toodledo.findPreference("toodledoCreateRemoveAccount").getTitle());
        assertFalse(toodledo.findPreference("toodledoSyncNow").isEnabled());

        // the one-screen settings
        final PreferencesMainPreHoneycombActivity all =
                Robolectric.buildActivity(PreferencesMainPreHoneycombActivity.class).setup().get();
        // The single-screen activity holds both sync screens as rows, and each must be enabled.
        assertTrue(all.findPreference("toodledoSyncScreen").isEnabled());
        assertTrue(all.findPreference("gTasksSyncScreen").isEnabled());
        // With no Google account, the summary is the no-account text formatted with an empty
        // argument.
        assertEquals(MessageFormat.format(context.getString(R.string.GTasksSelectAccount_Summary_NoAccount), ""),
                all.findPreference("gTasksAccount").getSummary());
    }

    /**
     * Finds the row by identity in the fragment's list and clicks it. The preference must be on
     * screen, and the fragment must already have its view.
     */
    private static void click(PreferencesFragment page, Preference preference) {
        final ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                Shadows.shadowOf(list).performItemClick(i);
                return;
            }
        }
        // A preference not in the adapter, for example one scrolled into a nested screen, fails
        // the test here with its key.
        throw new AssertionError("not shown: " + preference.getKey());
    }
}
