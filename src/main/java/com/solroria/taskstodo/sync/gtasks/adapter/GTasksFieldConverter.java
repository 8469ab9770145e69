package com.solroria.taskstodo.sync.gtasks.adapter;

import android.text.format.Time;

import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskState;
import com.solroria.util.TimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class GTasksFieldConverter {
	
	/**
	 * Adopts the remote due date but keeps the local time of day (if
	 * local value is given)
	 */
	static Date mergeDueDate(Date localDue, String remoteDue) {
		Date mergedDue;
		Time remoteTime = TimeUtils.parseRfc3339(remoteDue);
		if (remoteTime != null) {
			// With allDay set, toMillis would ignore the time of day, so it is cleared before the
			// local time is copied in.
			remoteTime.allDay = false;
			if (localDue != null) {
				Time localTime = TimeUtils.fromDate(localDue);
				remoteTime.hour = localTime.hour;
				remoteTime.minute = localTime.minute;
				remoteTime.second = localTime.second;
			}
			// remove the offset of the default time zone
			remoteTime.set(remoteTime.toMillis(true)-TimeZone.getDefault().getOffset(remoteTime.toMillis(true)));
			mergedDue = new Date(remoteTime.toMillis(true));
		}
		else {
			// Without a parseable remote due date, the local due date is kept as is, including
			// null.
			mergedDue = localDue; 
		}
		return mergedDue;
	}
	
	/**
	 * Converts a GTasks state to a ToDo state
	 * 
	 * @param status
	 *            the gtask status
	 * @return the ToDo candidate
	 */
	static Integer statusToState(String status) {
		Integer state;

		if (status == null) {
			state = TaskState.TODO.ordinal();
		}
		else {
			if ("completed".equals(status.toLowerCase())) {
				state = TaskState.DONE.ordinal();
			}
			else {
				state = TaskState.TODO.ordinal();
			}
		}
		
		return state;
	}

	/**
	 * Converts a todo state to a Google Tasks status
	 * 
	 * @param task the task whose state is converted
	 * @return the Google Tasks status
	 */
	static String stateToStatus(Task task) {
		String status;
	
		switch (task.getState()) {
		
		case DONE:
			status = "completed";
			break;
		
		case TODO:
			status = "needsAction";
			break;
		
		case STARTED:
		case WAITING:
			status = "needsAction";
			break;
		
		default:
			status = null;
		}
	
		return status;
	}

	/**
	 * Formats the calendar day of a java {@link Date} to an rfc3339 date in UTC
	 * 
	 * @param date the date to format
	 * @return the date as string in rfc3339 format
	 */
	static String formatRfc3339(Date date) {
		String formatted = null;
		if (date == null) {
			formatted = null;
		}
		else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
		
			// Only the calendar day in the default time zone survives. For example, a late evening
			// local time on the 5th is sent as the 5th in UTC.
			Time t = new Time("Z");
			
			t.set(
				cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.MONTH)%12,
				cal.get(Calendar.YEAR));
			
			formatted = t.format3339(false);
		}
		
		return formatted;
	}
	
	/**
	 * Compares two date strings for chronological equality
	 * (RFC 3339: the timezones are applied before comparison)
	 * @param date1 the first date
	 * @param date2 the second date
	 * @return true if date1 and date 2 align in time
	 */
	static boolean sameDate(String date1, String date2) {
		// Identical references, including two nulls, are equal. Otherwise both must parse and
		// denote the same instant, so a single null or unparseable value counts as different.
		boolean equal = date1 == date2;
		if (!equal) {
			Time t1 = TimeUtils.parseRfc3339(date1);
			Time t2 = TimeUtils.parseRfc3339(date2);
			
			equal = t1 != null && t2 != null && 0 == Time.compare(t1, t2);
		}
		
		return equal; 
	}
}
