package com.solroria.taskstodo.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import com.solroria.taskstodo.database.SyncableTask;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.preferences.ReminderPrefs;
import com.solroria.util.IdUtils;
import com.solroria.util.Logger;
import com.solroria.util.StringUtils;
import com.solroria.util.TimeUtils;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Description of an alarm for a task.
 */
public final class TaskAlarm
{
	/**
	 * Null means the task has no alarm; the label is then "None" and no trigger time can be
	 * computed.
	 */
	public Integer minutesBefore = null; // minutes of the "before due" alarm time or null
	private boolean alarmActive = false; // true if the alarm is active
	final Task task;


	/**
	 * Creates an inactive alarm with no minutes, used whenever the task's alarm text is null or
	 * does not match the label format.
	 */
	private TaskAlarm(Task task)
	{
		this.task = task;
	}

	public TaskAlarm(Task task, Integer minutesBefore, boolean alarmActive)
	{
		this.task = task;
		this.minutesBefore = minutesBefore;
		this.alarmActive = alarmActive;
	}

	/**
	 * @return "None", "active alarm N minutes before due",
	 * or "inactive alarm N minutes before due" label
	 */
	public final String getLabel()
	{
		return formatLabel(this.minutesBefore, this.alarmActive);
	}

	/**
	 * The output must stay matchable by the pattern in parseFrom, e.g. (1, true) gives "active
	 * alarm 1 minute before due" and (10, false) gives "inactive alarm 10 minutes before due".
	 */
	public static String formatLabel(Integer minutesBefore, boolean isActive)
	{
		return (minutesBefore == null) ? "None"
				: new StringBuilder()
						.append(isActive ? "active alarm " : "inactive alarm ")
						.append(minutesBefore)
						.append((minutesBefore == 1) ? " minute" : " minutes")
						.append(" before due")
						.toString();
	}

	/**
	 * @param task to parse the label
	 * @return new TaskAlarm instance having properties
	 *         as described by the given task's label.
	 *         If the task's label has the wrong format,
	 *         new TaskAlarm object is returned with the given task
	 *         and "None" label.
	 */
	public static TaskAlarm parseFrom(Task task)
	{
		TaskAlarm taskAlarm = null;

		final String label = task.getAlarm();

		if (label == null)
		{
			taskAlarm = new TaskAlarm(task);
		}
		else
		{
			// regex pattern:
			//   optional "in" (inactive) followed by "active"
			//   whitespace, the word "alarm"
			//   whitespace, minutes before due: sequence of digits
			//   whitespace, the word "minute" or "minutes"
			//   whitespace, the words "before due"
			final Pattern pattern = Pattern.compile(
					"(in)?active\\s+alarm" +
							"\\s+([0-9]+)" +
							"\\s+minute(s)?" +
							"\\s+before\\s+due");
			final Matcher matcher = pattern.matcher(label);

			if (matcher.matches())
			{
				// Group 1 is null when "in" is absent, so a plain "active ..." label parses as
				// active.
				final boolean isActive = !"in".equals(matcher.group(1));
				final String minutesStr = matcher.group(2);
				// The pattern needs at least one digit, but a digit run beyond int range makes
				// Integer.valueOf throw NumberFormatException.
				final Integer minutesBefore = StringUtils.isEmpty(minutesStr) ? null : Integer.valueOf(minutesStr);

				taskAlarm = new TaskAlarm(task, minutesBefore, isActive);
			}
			else
			{ // label has wrong format
				taskAlarm = new TaskAlarm(task);
			}
		}
		return taskAlarm;
	}

	public static boolean isActiveLabel(String alarmLabel)
	{
		// "inactive ..." and "None" both fail this prefix test.
		return alarmLabel != null && alarmLabel.startsWith("active");
	}

	public final Date getTriggerTime(Context context)
	{
		final Date due = (this.task == null) ? null : this.task.getDue();
		final Boolean isAllDay = (this.task != null) ? this.task.isDueAllDay() : null;

		return computeTriggerTime(context, due, isAllDay, this.minutesBefore);
	}

	/**
	 * Method to compute time of alarm notification
	 *
	 * @param context       to get reminder rule from the preferences
	 * @param due         due date/time or null
	 * @param isFullDay flag indicating that the due has a date part only,
	 *                  without time part, as if it starts at 00:00 in the local time
	 * @param minutesBefore number of minutes before due
	 * @return null if due or minutesBefore is null,
	 *      trigger time otherwise.
	 */
	public static Date computeTriggerTime(Context context, Date due, Boolean isFullDay, Integer minutesBefore)
	{
		final Date triggerTime;

		if (minutesBefore == null || due == null)
		{
			triggerTime = null;
		}
		else
		{
			final Time dueTime = new Time();
			dueTime.set(due.getTime());

			// All-day dues keep their date but take the time of day from the preferences, e.g. due
			// 00:00, preference 09:00 and 30 minutes before gives 08:30 the same day.
			if (isFullDay != null && isFullDay)
			{
				// for all-day events, we have due time set to 00:00
				// alarm time should be set to configured time for the day
				final Date reminderRule = ReminderPrefs.getAllDayAlarmTime(context);
				dueTime.second = reminderRule.getSeconds();
				dueTime.minute = reminderRule.getMinutes();
				dueTime.hour = reminderRule.getHours();
			}

			// Long factors keep the product out of int range, e.g. 1440 minutes is 86,400,000 ms.
			final long triggerTimeMillis = TimeUtils.toMillisAllDay(dueTime)
					- 1000L * 60L * minutesBefore.intValue();
			dueTime.set(triggerTimeMillis);

			triggerTime = new Date(TimeUtils.toMillisAllDay(dueTime));
		}
		return triggerTime;
	}

	/**
	 * Create alarm in the system - call alarm receiver
	 * to signal a new notification at the computed alarm time.
	 *
	 * @param context to perform all operations
	 * @return true if the task's alarm text was changed.
	 */
	public final boolean schedule(Context context)
	{
		// Refresh runs first so that alarmActive reflects the current due, done and deleted state
		// before anything is registered.
		final boolean wasChanged = refresh(context);

		if (this.alarmActive)
		{ // create alarm in system
			final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			final PendingIntent pendingIntent = createPendingIntent(context);

			final Date triggerTime = getTriggerTime(context);

			// alarmActive is true only when refresh found a non-null trigger time that is not in
			// the past; RTC_WAKEUP wakes the device at that wall-clock time.
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime.getTime(), pendingIntent);

			Logger.info("Alarm for task " + task.getId() + " '" + task.getTitle() + "' set to " + triggerTime + " " + triggerTime.getTime());
		}
		else
		{ // make sure that there is no such alarm in system
			cancel(context);
		}
		return wasChanged;
	}

	/**
	 * Refresh alarm.
	 *
	 * @param context to perform operations
	 * @return true if the task's alarm text was changed.
	 */
	public final boolean refresh(Context context)
	{
		final Date triggerTime = getTriggerTime(context);

		// Past trigger times, done tasks, tasks without an id and deleted tasks all leave the
		// alarm inactive.
		this.alarmActive = triggerTime != null && !triggerTime.before(new Date())
				&& !task.isDone()
				&& task.getId() != null
				&& !task.isDeleted() // deleted task should not be modified
		;

		boolean wasChanged = false;

		if (task != null)
		{
			final String label = getLabel();
			final String originalAlarmText = this.task.getAlarm();

			// A null alarm text counts as "None", so a task without an alarm is not rewritten.
			final String original = (originalAlarmText == null) ? "None" : originalAlarmText;
			if (!IdUtils.areEqual(label, original))
			{ // perform replace when really needed
				wasChanged = true;
			}

			// The task must be a SyncableTask here, otherwise the cast throws ClassCastException.
			if (wasChanged)
			{ // update original task's alarm text
				((SyncableTask) task).setAlarm(label);
			}
		}
		return wasChanged;
	}

	/**
	 * Remove alarm from system.
	 *
	 * @param context from which the alarm should to be removed
	 */
	public final void cancel(Context context)
	{
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(createPendingIntent(context));

		Logger.info("Alarm for task " + task.getId() + " '" + task.getTitle() + "' has been canceled");
	}

	private PendingIntent createPendingIntent(Context context)
	{
		// The alarm id has to exist before the intent is built, because both the action and an
		// extra carry it.
		ensureId(task);

		final Intent intent = new Intent(context, AlarmReceiver.class);
		// Extras do not distinguish PendingIntents, so the alarm id in the action keeps one
		// registered alarm per task while request code 0 is shared.
		intent.setAction("com.solroria.taskstodo.TaskToDoAlarm" + task.getAlarmNotificationId());
		intent.putExtra("com.solroria.taskstodo.TaskID", task.getId());
		intent.putExtra("com.solroria.taskstodo.AlarmNotificationID", task.getAlarmNotificationId());

		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static void ensureId(Task task)
	{
		if (task.getAlarmNotificationId() == null)
			task.setAlarmNotificationId(Long.valueOf(nextUniqueId()));
	}

	/**
	 * @return the current nano time, waiting until the clock has moved on
	 *         so that the next call returns a different value
	 */
	private static synchronized long nextUniqueId()
	{
		// Synchronized and waiting for the clock to move, so two calls in this process never
		// return the same value; interrupts are ignored and the loop continues.
		final long index = System.nanoTime();
		while (index == System.nanoTime())
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				// nop
			}
		}
		return index;
	}

	@Override
	public final String toString()
	{
		return getLabel();
	}

	@Override
	public final boolean equals(Object o)
	{
		if (!(o instanceof TaskAlarm))
		{
			return false;
		}

		final TaskAlarm other = (TaskAlarm) o;

		return (this.task == other.task || (this.task != null && this.task.equals(other.task)))
				&& IdUtils.areEqual(this.minutesBefore, other.minutesBefore)
				&& this.alarmActive == other.alarmActive;
	}

	@Override
	public final int hashCode()
	{
		// Only minutesBefore is hashed, which stays consistent with equals because equal alarms
		// have equal minutesBefore.
		return IdUtils.hash(this.minutesBefore);
	}


}
