/*
 * Keeps a due date, an all-day flag and an optional lead time in minutes, and shows them as the
 * button text. Each setter ends in setDueDate, which rebuilds the label with formatAlarmText, so
 * the fields and the text stay in step. A null lead time means no alert: the label then shows the
 * no-alert string, and createAlarm passes the null on to TaskAlarm. getDueTime and
 * getMinutesBeforeDue give callers a Time value and a lead time with defaults filled in.
 */
package com.solroria.taskstodo.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.widget.Button;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.alarm.TaskAlarm;
import com.solroria.taskstodo.database.Task;
import com.solroria.util.ScreenUtils;

import java.text.MessageFormat;
import java.util.Date;

/**
 * Button to choose an alarm (pre due date) for the due date.
 */
public class AlarmButton extends Button {

	/**
	 * Null means no alert is chosen; getMinutesBeforeDue substitutes a default instead of
	 * returning null.
	 */
	protected Integer minutesBeforeDue = null;
	protected Date dueDate = null;
	protected boolean allDay = false;

	public AlarmButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AlarmButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AlarmButton(Context context) {
		super(context);
		init();
	}

	private void init() {
		// 4 dp converted to whole pixels, for example 12 at a density of 3.0.
		final int padding = (int) (4.0f * ScreenUtils.getDensity(getContext()));
		setCompoundDrawablePadding(padding);
	}

	public Time getDueTime() {
		Time dueTime = null;
		if (dueDate != null) {
			dueTime = new Time();
			dueTime.set(dueDate.getTime());
			// The time of day is cleared so an all-day due date reads as local midnight of its
			// day.
			if (allDay) {
				dueTime.hour = 0;
				dueTime.minute = 0;
				dueTime.second = 0;
			}
			dueTime.allDay = allDay;
		}
		return dueTime;
	}

	public int getMinutesBeforeDue() {
		if (minutesBeforeDue == null) {
			// With nothing chosen, the default is 0 minutes for an all-day due date and 10 minutes
			// otherwise.
			return (dueDate != null && allDay) ? 0 : 10;
		} else
			return minutesBeforeDue.intValue();
	}

	public final TaskAlarm createAlarm(final Task task) {
		final TaskAlarm taskAlarm = new TaskAlarm(task, minutesBeforeDue, true);
		taskAlarm.refresh(getContext());
		return taskAlarm;
	}

	public void setDueDate(Date dueDate, boolean allDay) {
		this.dueDate = dueDate;
		this.allDay = allDay;
		setText(formatAlarmText(getContext(), this.dueDate, this.allDay, this.minutesBeforeDue));
	}

	public void setAlarm(Integer minutesBeforeDue) {
		setAlarm(this.dueDate, this.allDay, minutesBeforeDue);
	}

	public void setAlarm(Date dueDate, boolean allDay, Integer minutesBeforeDue) {
		this.minutesBeforeDue = minutesBeforeDue;
		this.dueDate = dueDate;
		// Redraws the label with the new lead time; setAlarm(Integer) reaches here with the stored
		// date and flag.
		setDueDate(dueDate, allDay);
	}

	public static String formatAlarmText(final Context context, final Date dueDate, final Boolean allDay, final Integer minutesBeforeDue) {
		String result;
		if (minutesBeforeDue == null) {
			result = context.getString(R.string.noAlert);
		} else {
			result = formatMinutes(context, minutesBeforeDue);
			final Date triggerTime = TaskAlarm.computeTriggerTime(context, dueDate, allDay, minutesBeforeDue);
			if (triggerTime != null) {
				final int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
						| DateUtils.FORMAT_SHOW_TIME;
				final String dateString = DateUtils.formatDateTime(context, triggerTime.getTime(), flags);
				// When a trigger time can be computed, the label has two lines: the trigger date
				// and time, then the relative lead time in parentheses. Otherwise only the
				// relative text is shown.
				result = dateString + "\n(" + result + ")";
			}
		}
		return result;
	}

	public static String formatMinutes(Context context, Integer minutesBeforeDue) {
		// Splits a minute count into days, hours and minutes; 1510 gives 1 day, 1 hour and 10
		// minutes.
		final int minutes = minutesBeforeDue % 60;
		final int hours = (minutesBeforeDue / 60) % 24;
		final int days = (minutesBeforeDue / 60) / 24;
		return formatRelative(context, days, hours, minutes);
	}

	public static String formatRelative(Context context, int days, int hours, int minutes) {
		// The three numbers fill placeholders {0}, {1} and {2} of the relativeAlarm string, in
		// that order.
		return MessageFormat.format(context.getString(R.string.relativeAlarm), days, hours, minutes);
	}

}
