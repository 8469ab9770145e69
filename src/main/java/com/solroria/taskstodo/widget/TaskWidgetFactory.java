/*
 * Supplies the rows of one widget's task list: each row is built from a task cursor, its look is
 * set from the widget's settings, and each row gets fill-in intents that say what a touch does.
 * The cursor is opened in onCreate and reopened in onDataSetChanged, and getCount reopens it if it
 * is missing. The field cursor and the TaskCursor over it are always replaced together, because
 * every row read goes through taskCursor while positioning goes through cursor. onDestroy closes
 * the cursor and the database and nulls both, so a later getCount opens them again.
 */
package com.solroria.taskstodo.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.alarm.TaskAlarm;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskState;
import com.solroria.taskstodo.preferences.DefaultPreferences;
import com.solroria.taskstodo.ui.task.TaskCursor;
import com.solroria.util.IoUtils;
import com.solroria.util.StringUtils;
import com.solroria.widget.repetition.CountRepetition;

import java.util.Date;

@TargetApi(11)
public final class TaskWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

	private final Context context;
	/**
	 * Falls back to 0 when the intent carries no widget id, so every per-widget setting below is
	 * then read for id 0.
	 */
	private final int widgetId;
	private TaskDatabase database = null;
	private Cursor cursor = null;
	private TaskCursor taskCursor = null;
	/**
	 * Static, so one loading layout is built on first use and shared by every factory in the
	 * process.
	 */
	private static RemoteViews loadingView = null;

	public TaskWidgetFactory(final Context ctx, final Intent intent) {
		context = ctx;
		widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	}

	@Override
	public final void onCreate() {
		reloadCursor();
	}

	/**
	 * Opens the database only on first use or after onDestroy, queries this widget's tasks, and
	 * wraps the new cursor before the previous one is released.
	 */
	private void reloadCursor() {
		IoUtils.closeQuietly(cursor);
		if (database == null)
			database = TaskDatabase.getInstance(context);
		final Cursor oldCursor = cursor;
		cursor = WidgetTaskQuery.queryTasks(context, widgetId);
		taskCursor = new TaskCursor(cursor);
		if (oldCursor != null)
			IoUtils.closeQuietly(oldCursor);
	}

	@Override
	public final void onDestroy() {
		IoUtils.closeQuietly(cursor);
		IoUtils.closeQuietly(database);
		cursor = null;
		database = null;
	}

	@Override
	public final int getCount() {
		if (cursor == null)
			reloadCursor();
		// Returns 0 when the query produced no cursor, which leaves the list empty.
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public final long getItemId(int position) {
		return cursor.moveToPosition(position) ? taskCursor.getId() : -1;
	}

	@Override
	public final RemoteViews getViewAt(int position) {
		// The layout is chosen before the position check, so an unreadable position still returns
		// an unbound row of the right theme.
		final RemoteViews rv = new RemoteViews(context.getPackageName(), TaskWidgetConfiguratorActivity.isLightTheme(context, widgetId) ? R.layout.task_widget_hc_light_task
				: R.layout.task_widget_hc_dark_task);
		if (cursor != null && cursor.moveToPosition(position)) {
			// Category and due use 13 times the widget's font scale, and the title 3 more; a scale
			// of 1.5 gives 19.5 and 24.
			final float fontScale = TaskWidgetConfiguratorActivity.getFontScale(context, widgetId);
			final float minFontSize = 13;
			rv.setFloat(R.id.Category, "setTextSize", minFontSize * fontScale);
			rv.setFloat(R.id.Due, "setTextSize", minFontSize * fontScale);
			rv.setFloat(R.id.Title, "setTextSize", (minFontSize + 3) * fontScale);
			// bind values
			rv.setInt(R.id.Prio, "setImageLevel", taskCursor.getPriority());
			// Tasks with no stored state show the default state from preferences, and only the
			// DONE state counts as completed.
			final int state = taskCursor.getStateOrDefault(DefaultPreferences.getDefaultTaskState(context));
			final boolean completed = state == TaskState.DONE.ordinal();
			rv.setInt(R.id.TaskState, "setImageResource", TaskState.fromValue(state).iconResId);
			rv.setTextViewText(R.id.Category, taskCursor.getCategoryName());
			// Format due
			final Date due = taskCursor.getDue();
			final Long dueTime = due == null ? null : due.getTime();
			final boolean dueAllDay = taskCursor.isDueWholeDay();
			// These boundaries use local time, and normalize(true) ignores DST. If today is 10
			// March: yesterdayStart is 9 March 00:00:00.000, yesterdayEnd is 9 March 23:59:59.999,
			// todayEnd is 10 March 23:59:59.999, tomorrowEnd is 11 March 23:59:59.999. Hour 24 and
			// monthDay-1 on the 1st both normalize into the neighbouring day.
			final Time t = new Time();
			t.setToNow();
			t.set(0, 0, 0, t.monthDay - 1, t.month, t.year);
			final long yesterdayStartTime = t.normalize(true);
			t.setToNow();
			t.set(0, 0, 0, t.monthDay, t.month, t.year);
			final long yesterdayEndTime = t.normalize(true) - 1;
			t.setToNow();
			t.set(0, 0, 24, t.monthDay, t.month, t.year);
			final long todayEndTime = t.normalize(true) - 1;
			t.setToNow();
			t.set(0, 0, 24, t.monthDay + 1, t.month, t.year);
			final long tomorrowEndTime = t.normalize(true) - 1;
			// Anything due before the end of today counts as overdue, not only past dates. A task
			// due 10 March 15:00, seen on 10 March, is below todayEnd 23:59:59.999 and gets a red
			// due label unless it is done.
			final boolean overDue = dueTime != null && dueTime < todayEndTime;
			rv.setTextViewText(R.id.Due, Task.formatDueText(context, dueTime, dueAllDay, yesterdayStartTime, yesterdayEndTime, todayEndTime, tomorrowEndTime));
			// Set color
			rv.setInt(R.id.Due, "setBackgroundResource",
					completed ? R.drawable.greenback
							: overDue ? R.drawable.redback
									: android.R.color.transparent);
			boolean isClassic = TaskWidgetConfiguratorActivity.isClassicTheme(context, widgetId);
			// Classic theme uses white text only on the red label (overdue and not done). The
			// other themes use white whenever the task is not done, and black on the green label.
			if (isClassic)
				rv.setInt(R.id.Due, "setTextColor", completed || !overDue ? Color.BLACK : Color.WHITE);
			else
				rv.setInt(R.id.Due, "setTextColor", completed ? Color.BLACK : Color.WHITE);
			rv.setTextViewText(R.id.Title, StringUtils.defaultIfEmpty(taskCursor.getTitle(), context.getText(R.string.Title_Null)));
			// setPaintFlags replaces all flags, so anti-aliasing is set again each time and
			// strike-through is added only for completed tasks.
			int flags = Paint.ANTI_ALIAS_FLAG;
			if (completed)
				flags |= Paint.STRIKE_THRU_TEXT_FLAG;
			rv.setInt(R.id.Title, "setPaintFlags", flags);

			// Hide Prio, TaskState, Alarm, Category, Due if necessary
			rv.setViewVisibility(R.id.Prio, TaskWidgetConfiguratorActivity.isPriorityShown(context, widgetId) ? View.VISIBLE : View.GONE);
			rv.setViewVisibility(R.id.TaskState, TaskWidgetConfiguratorActivity.isStatusShown(context, widgetId) ? View.VISIBLE : View.GONE);
			rv.setViewVisibility(R.id.Category, TaskWidgetConfiguratorActivity.isCategoryShown(context, widgetId) ? View.VISIBLE : View.GONE);
			rv.setViewVisibility(R.id.Due, TaskWidgetConfiguratorActivity.isDateShown(context, widgetId) ? View.VISIBLE : View.GONE);
			// The alarm and repetition icons appear only when the widget setting allows them and
			// the task really has an active alarm or a parseable repetition.
			boolean hasAlarm = TaskAlarm.isActiveLabel(taskCursor.getAlarmSpec());
			rv.setViewVisibility(R.id.Alarm, TaskWidgetConfiguratorActivity.isAlertShown(context, widgetId) && hasAlarm ? View.VISIBLE : View.GONE);
			boolean hasRepeating = CountRepetition.parse(taskCursor.getRepetition()) != null;
			rv.setViewVisibility(R.id.Repeating, TaskWidgetConfiguratorActivity.isRepetitionShown(context, widgetId) && hasRepeating ? View.VISIBLE : View.GONE);

			// Fill-in intent for a touch on the task entry:
			// 0 open task list, 2 select state, 3 set completed, 4 none, else edit task
			final Long taskId = taskCursor.getId();
			// The extras here are merged into the list's template pending intent. Entry setting 2
			// maps to global action 3, setting 3 to 4, and setting 4 to -1, which the receiver
			// ignores. The edit case uses an action holding the task id, so each row's intent
			// differs.
			final Intent fillInIntentTaskEntry = new Intent();
			final int touchActionTaskEntry = TaskWidgetConfiguratorActivity.getTouchActionTaskEntry(context, widgetId);
			switch (touchActionTaskEntry) {
			case 4:
				fillInIntentTaskEntry.putExtra("global_action_extra", -1);
				break;
			case 2:
				fillInIntentTaskEntry.putExtra("global_action_extra", 3);
				fillInIntentTaskEntry.putExtra("ITEM_TO_EDIT_ID", taskId);
				break;
			case 3:
				fillInIntentTaskEntry.putExtra("global_action_extra", 4);
				fillInIntentTaskEntry.putExtra("ITEM_TO_EDIT_ID", taskId);
				break;
			case 0:
				fillInIntentTaskEntry.setAction("com.solroria.taskstodo.action.TASKLIST_FROM_GLOBAL");
				fillInIntentTaskEntry.putExtra("global_action_extra", 0);
				break;
			default:
				fillInIntentTaskEntry.setAction("EditTask_" + taskId);
				fillInIntentTaskEntry.putExtra("global_action_extra", 1);
				fillInIntentTaskEntry.putExtra("ITEM_TO_EDIT_ID", taskId);
				break;
			}
			// Every visible part of the row except the state icon gets the same entry intent.
			rv.setOnClickFillInIntent(R.id.Prio, fillInIntentTaskEntry);
			rv.setOnClickFillInIntent(R.id.CategoryDue, fillInIntentTaskEntry);
			rv.setOnClickFillInIntent(R.id.Category, fillInIntentTaskEntry);
			rv.setOnClickFillInIntent(R.id.Due, fillInIntentTaskEntry);
			rv.setOnClickFillInIntent(R.id.Title, fillInIntentTaskEntry);
			Intent fillInIntentTaskState = new Intent();
			// With the standalone editor the state icon behaves like the rest of the row.
			// Otherwise state setting 2 sets the task completed, 0 copies the entry behaviour, and
			// any other value opens state selection.
			if (WidgetTaskQuery.isStandaloneEditor(context, widgetId)) {
				fillInIntentTaskState = (Intent) fillInIntentTaskEntry.clone();
			} else
				switch (TaskWidgetConfiguratorActivity.getTouchActionTaskState(context, widgetId)) {
				case 2:
					fillInIntentTaskState.putExtra("ITEM_TO_EDIT_ID", taskId);
					fillInIntentTaskState.putExtra("global_action_extra", 4);
					break;
				case 0:
					// Same as the touch action on the task entry
					switch (touchActionTaskEntry) {
					case 0:
						fillInIntentTaskState.setAction("com.solroria.taskstodo.action.TASKLIST_FROM_GLOBAL");
						fillInIntentTaskState.putExtra("global_action_extra", 0);
						break;
					case 2:
						fillInIntentTaskState.putExtra("global_action_extra", 3);
						fillInIntentTaskState.putExtra("ITEM_TO_EDIT_ID", taskId);
						break;
					case 3:
						fillInIntentTaskState.putExtra("global_action_extra", 4);
						fillInIntentTaskState.putExtra("ITEM_TO_EDIT_ID", taskId);
						break;
					// Leaves the intent without a global action, so the receiver reads -1 and does
					// nothing.
					case 4:
						break;
					default:
						fillInIntentTaskState.setAction("EditTask_" + taskId);
						fillInIntentTaskState.putExtra("global_action_extra", 1);
						fillInIntentTaskState.putExtra("ITEM_TO_EDIT_ID", taskId);
						break;
					}
					break;
				default:
					fillInIntentTaskState.putExtra("ITEM_TO_EDIT_ID", taskId);
					fillInIntentTaskState.putExtra("global_action_extra", 3);
					break;
				}
			rv.setOnClickFillInIntent(R.id.TaskState, fillInIntentTaskState);
		}
		return rv;
	}

	@Override
	public final boolean hasStableIds() {
		// Item ids are task ids from the cursor, so they identify a task across reloads.
		return true;
	}

	@Override
	public final void onDataSetChanged() {
		// A fresh query reflects database changes; any rows built earlier keep the values they
		// were bound with.
		reloadCursor();
	}

	@Override
	public final RemoteViews getLoadingView() {
		if (loadingView == null)
			loadingView = new RemoteViews(context.getPackageName(), R.layout.task_widget_hc_task_load);
		return loadingView;
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}
}
