/*
 * Robolectric tests of task alarms. Saving a task through TaskDatabase must schedule one
 * RTC_WAKEUP alarm at the due time minus its offset, and marking it done or deleting it must
 * cancel that alarm. An all-day task takes its time of day from the reminder preferences. A fired
 * alarm must post a notification that opens TaskActivity and store the alarm as inactive, while
 * the alarm of a deleted task posts nothing. A boot broadcast must reschedule. All tests share the
 * application context, the database and the shadowed alarm and notification services held in the
 * fields.
 */
package com.solroria.taskstodo.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskNotifier;
import com.solroria.taskstodo.database.TaskState;
import com.solroria.taskstodo.preferences.ReminderPrefs;
import com.solroria.taskstodo.ui.task.TaskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * One minute in milliseconds, the unit of trigger times.
     */
    private static final long MINUTE = 60000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final TaskDatabase db = TaskDatabase.getInstance(context);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Two days ahead at the given local time. */
    private static Date inTwoDays(int hour, int minute) {
        // Calendar.getInstance uses the default time zone, so inTwoDays(10, 0) is 10:00:00.000
        // local time two days from now.
        final Calendar calendar = Calendar.getInstance();
        // Two days ahead keeps the due time minus any offset used here in the future.
        calendar.add(Calendar.DAY_OF_MONTH, 2);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private Task saveTaskWithAlarm(Date due, int minutesBefore) {
        final Task task = new Task();
        task.setTitle("Call Bob");
        task.setDue(due);
        task.setAlarm(TaskAlarm.formatLabel(minutesBefore, true));
        db.updateTask(context, task);
        return task;
    }

    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        final List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Fails unless exactly one alarm is scheduled, so a duplicate schedule is caught as well.
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }

    @Test
    public void savingSchedulesAtDueMinusOffsetAndCompletingOrDeletingCancels() {
        final Date due = inTwoDays(10, 0);
        final Task task = saveTaskWithAlarm(due, 30);
        assertEquals(AlarmManager.RTC_WAKEUP, onlyAlarm().type);
        // e.g. due at 10:00 with 30 minutes before gives 09:30, that is due.getTime() minus
        // 1,800,000 ms.
        assertEquals(due.getTime() - 30 * MINUTE, onlyAlarm().triggerAtTime);

        TaskNotifier.changeState(context, task, TaskState.DONE);
        // Only the saved state change is checked: saving a task marked DONE must leave no alarm.
        db.updateTask(context, task);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        TaskNotifier.changeState(context, task, TaskState.TODO);
        db.updateTask(context, task);
        onlyAlarm();
        db.deleteTask(task, TaskDatabase.SyncTarget.TasksToDo);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void allDayTaskTakesTheTimeOfDayFromReminderPrefs() {
        // The all-day alarm time is stored as epoch milliseconds in a string.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(ReminderPrefs.KEY_ALL_DAY_ALARM_TIME, "" + inTwoDays(9, 30).getTime()).commit();
        final Task task = new Task();
        task.setTitle("Pay rent");
        task.setDue(inTwoDays(0, 0));
        task.setDueWholeDay(true);
        task.setAlarm(TaskAlarm.formatLabel(15, true));
        db.updateTask(context, task);
        // The all-day time of 09:30 minus 15 minutes gives 09:15 on the due day.
        assertEquals(inTwoDays(9, 15).getTime(), onlyAlarm().triggerAtTime);
    }

    @Test
    public void firingPostsANotificationThatOpensTheTaskAndTakesTheAlarm() {
        // Sets the framework clock to real time so that the due time set below and the clock
        // compare as they would on a device.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        final Task task = saveTaskWithAlarm(inTwoDays(10, 0), 30);
        // The alarm time comes: the due moves into the past, as the clock would have.
        TaskDatabase.execSql("UPDATE T_TASK SET A_DUE = ? WHERE _id = ?", System.currentTimeMillis() - MINUTE, task.getId());
        // fireAlarm runs the alarm's pending operation right away.
        alarms.fireAlarm(onlyAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        final List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Call Bob", shadowOf(posted.get(0)).getContentTitle().toString());
        // getSavedIntent gives the intent wrapped by the notification's PendingIntent.
        final Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(TaskActivity.class.getName(), open.getComponent().getClassName());
        final TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Call Bob", ((TextView) activity.findViewById(R.id.EditTask_TitleField)).getText().toString());
        // After firing, the stored alarm text must read as inactive.
        assertEquals("inactive alarm 30 minutes before due", db.findTask(task.getId()).getAlarm());
    }

    @Test
    public void anAlarmOfADeletedTaskPostsNothing() throws Exception {
        final Task task = saveTaskWithAlarm(inTwoDays(10, 0), 30);
        final ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        db.deleteTask(task, TaskDatabase.SyncTarget.TasksToDo);
        // Sends the operation captured before the deletion, as if the alarm had still gone off.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void bootReschedulesTheAlarms() {
        saveTaskWithAlarm(inTwoDays(10, 0), 30);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(onlyAlarm().operation);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(inTwoDays(10, 0).getTime() - 30 * MINUTE, onlyAlarm().triggerAtTime);
    }
}
