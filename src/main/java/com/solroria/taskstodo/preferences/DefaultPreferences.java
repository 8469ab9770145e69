package com.solroria.taskstodo.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solroria.taskstodo.App;
import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.CategoryCursor;
import com.solroria.taskstodo.database.Priority;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskState;
import com.solroria.util.IoUtils;

import java.util.Date;

/**
 * Reads the default task settings.
 */
public final class DefaultPreferences {
	/** Returns the first entry of the database cursor or null, if the cursor is empty. */
	public static Category getDefaultCategory(Context context) {
		Category category = null;
		if (context == null) context = App.getAppContext();

		if (context != null) {
			TaskDatabase db = TaskDatabase.getInstance(context);
			CategoryCursor cursor = db.queryDefaultCategory();

			try {
				if (!cursor.isEmpty()) {
					category = cursor.readFirst();
				}
			} finally {
				IoUtils.closeQuietly(cursor);
				IoUtils.closeQuietly(db);
			}
		}
		return category;
	}

	/** Returns the ordinal of the default priority saved in settings. */
	public static int getDefaultPriority(Context context) {
		if (context == null) context = App.getAppContext();
		if (context == null) return Priority.VERY_HIGH.ordinal();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(preferences.getString("defaultPriority", "" + Priority.VERY_HIGH.ordinal()));
	}

	/** Returns the ordinal of the default task state saved in settings. */
	public static int getDefaultTaskState(Context context) {
		if (context == null) context = App.getAppContext();
		if (context == null) return TaskState.TODO.ordinal();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(preferences.getString("defaultTaskstate", "" + TaskState.TODO.ordinal()));
	}

	/** Returns default due date or null, if app setting is no due date or not a number. */
	public static Integer getDefaultDueDate(Context context) {
		Integer dueDate = null;
		if (context == null) context = App.getAppContext();

		if (context != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

			try {
				dueDate = Integer.valueOf(preferences.getString("defaultDueDate", "No due date"));
			} catch (NumberFormatException e) {}
		}
		return dueDate;
	}

	/** Returns default due time or null, if it is not set or not a number. */
	public static Date getDefaultDueTime(Context context) {
		Date dueTime = null;
		if (context == null) context = App.getAppContext();

		if (context != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

			if (preferences.contains("defaultDueTime")) {
				try {
					dueTime = new Date(Long.parseLong(preferences.getString("defaultDueTime", null)));
				} catch (NumberFormatException e) {}
			}
		}
		return dueTime;
	}

	/** Returns default repetition or null, if it is not set. */
	public static String getDefaultRepetition(Context context) {
		if (context == null) context = App.getAppContext();

		return context != null ? PreferenceManager.getDefaultSharedPreferences(context).getString("defaultRepetition",
				null) : null;
	}

	/** Returns default relative alert time or null, if app setting is no alarm or not a number. */
	public static Integer getDefaultRelativeAlertTime(Context context) {
		Integer relAlert = null;
		if (context == null) context = App.getAppContext();

		if (context != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

			try {
				relAlert = Integer.valueOf(preferences.getString("defaultRelativeAlertTime", "No alert time"));
			} catch (NumberFormatException e) {}
		}
		return relAlert;
	}
}
