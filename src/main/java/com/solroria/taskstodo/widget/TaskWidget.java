/*
 * Draws the home-screen task list widgets and lets each one page through its tasks. Each concrete
 * subclass is one widget size, and its simple class name ends in a size such as "4x2". That suffix
 * picks how many task panels fit per page, which layout is used, and the name of the subclass's
 * own up and down paging broadcasts. On an update, data-change or paging broadcast, updateWidget
 * reads the widget's stored start index and queries its tasks. It then moves and clamps the index,
 * stores it back, and rebuilds the whole RemoteViews tree: header buttons, arrows, the "x to y of
 * n" range and up to nine portrait and nine landscape task panels. The per-widget start index in
 * WidgetPreferences is the only state kept between calls, and onDeleted clears it.
 */
package com.solroria.taskstodo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import com.solroria.taskstodo.App;
import com.solroria.taskstodo.ChangeNotifier;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.alarm.TaskAlarm;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskState;
import com.solroria.taskstodo.preferences.DefaultPreferences;
import com.solroria.taskstodo.preferences.WidgetPreferences;
import com.solroria.taskstodo.ui.task.TaskCursor;
import com.solroria.util.IoUtils;
import com.solroria.util.Logger;
import com.solroria.util.ScreenUtils;
import com.solroria.util.StringUtils;
import com.solroria.widget.repetition.CountRepetition;

import java.util.Date;

public abstract class TaskWidget extends AppWidgetProvider {

	/**
	 * Spaces are stripped from the app name so the prefix can be used inside broadcast action
	 * strings.
	 */
	protected final static String actionPrefix = "com.solroria." + App.getAppName().replaceAll(" ", "");
	/**
	 * Container view ids for at most nine task slots per orientation. The length of these arrays
	 * (9) also caps how many tasks one page can show.
	 */
	private final static int portraitPanelIds[] = new int[] {
		R.id.taskp1, R.id.taskp2, R.id.taskp3, R.id.taskp4, R.id.taskp5, R.id.taskp6, R.id.taskp7, R.id.taskp8, R.id.taskp9 };
	private final static int landscapePanelIds[] = new int[] {
		R.id.taskl1, R.id.taskl2, R.id.taskl3, R.id.taskl4, R.id.taskl5, R.id.taskl6, R.id.taskl7, R.id.taskl8, R.id.taskl9 };

	/**
	 * The provider's simple class name is part of the action, so each widget size reacts only to
	 * its own paging buttons.
	 */
	private static String downActionName(String providerName) {
		return actionPrefix + "." + providerName + "_Down";
	}

	private static String upActionName(String providerName) {
		return actionPrefix + "." + providerName + "_Up";
	}

	/**
	 * Returns {portrait, landscape} panels per page for the size suffix of the provider name.
	 * Small screens (isScreenMin240) get fewer panels; for example "4x4" gives {5, 5} there and
	 * {9, 4} otherwise. Any suffix not listed, such as "2x2", falls through to {1, 1}.
	 */
	private static int[] getPanelCounts(Context context, String providerName) {
		if (providerName.endsWith("4x1")) {
			return new int[] { 1, 1 };
		} else if (providerName.endsWith("4x2")) {
			return ScreenUtils.isScreenMin240(context) ? new int[] { 1, 1 } : new int[] { 2, 1 };
		} else if (providerName.endsWith("4x3")) {
			return ScreenUtils.isScreenMin240(context) ? new int[] { 3, 3 } : new int[] { 6, 2 };
		} else if (providerName.endsWith("4x4")) {
			return ScreenUtils.isScreenMin240(context) ? new int[] { 5, 5 } : new int[] { 9, 4 };
		} else if (providerName.endsWith("3x2")) {
			return ScreenUtils.isScreenMin240(context) ? new int[] { 1, 1 } : new int[] { 2, 1 };
		}

		return new int[] { 1, 1 };
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any NullPointerException while handling a broadcast is logged and swallowed rather than
		// passed on to the broadcast dispatcher.
		try {
			final String action = intent.getAction();
			// Host update: only the widget ids carried in the intent are redrawn.
			if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
				final AppWidgetManager gm = AppWidgetManager.getInstance(context);
				final int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				if (appWidgetIds != null && appWidgetIds.length > 0) {
					updateWidgets(context, intent, gm, appWidgetIds);
				}
			} else if ("com.solroria.taskstodo.DataUpdated".equals(action) && ChangeNotifier.wasDataUpdated(intent)) {
				final AppWidgetManager gm = AppWidgetManager.getInstance(context);
				final int[] appWidgetIds = gm.getAppWidgetIds(new ComponentName(context, getClass()));
				if (appWidgetIds != null && appWidgetIds.length > 0) {
					updateWidgets(context, intent, gm, appWidgetIds);
				}
			} else {
				final AppWidgetManager gm = AppWidgetManager.getInstance(context);
				final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
				// An intent carrying a widget id is acted on only when it is this provider's
				// paging action, and is otherwise ignored. Intents without an id, and the host's
				// "deleted" broadcast (which carries one id), go to the default handling.
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID
					&& !AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
					// The provider of this widget id is looked up, so a paging action from another
					// widget size is ignored here.
					final String providerName = getProviderSimpleName(gm, appWidgetId);
					if (downActionName(providerName).equals(action) || upActionName(providerName).equals(action)) {
						// The intent is passed through so updateWidget can tell up from down and
						// move the start index.
						updateWidgets(context, intent, AppWidgetManager.getInstance(context), new int[] { appWidgetId });
					}
				} else {
					// for other intents
					super.onReceive(context, intent);
				}
			}
		} catch (NullPointerException e) {
			Logger.error(e);
		}
	}

	/**
	 * Strips the package from the provider's class name, e.g. "com.x.TaskWidget4x2" becomes
	 * "TaskWidget4x2". If there is no dot, lastIndexOf gives -1 and the whole name is kept.
	 */
	private static String getProviderSimpleName(AppWidgetManager gm, int appWidgetId) {
		String providerName = gm.getAppWidgetInfo(appWidgetId).provider.getClassName();
		providerName = providerName.substring(providerName.lastIndexOf('.') + 1);
		return providerName;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		int length = appWidgetIds.length;
		for (int i = 0; i < length; i++) {
			// Passing null removes the stored paging position, so a later widget that reuses the
			// id starts at the top.
			WidgetPreferences.setStartIndex(context, appWidgetIds[i], null);
		}
	}

	/**
	 * Redraws each widget in turn, then hands the same ids to the base class's onUpdate.
	 */
	private void updateWidgets(Context context, Intent intent, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		int length = appWidgetIds.length;
		for (int i = 0; i < length; i++) {
			updateWidget(context, intent, appWidgetManager, appWidgetIds[i]);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	public static void updateWidget(Context context, Intent intent, AppWidgetManager appWidgetManager, int appWidgetId) {
		final String providerName = getProviderSimpleName(appWidgetManager, appWidgetId);
		// The lock covers reading, moving and writing back the stored start index, so concurrent
		// updates on the class cannot interleave and lose a page change.
		synchronized (TaskWidget.class) {
			int[] panelCounts = getPanelCounts(context, providerName);
			// One page step is the panel count for the current orientation. For example, a "4x3"
			// widget on a larger screen moves by 6 in portrait and by 2 in landscape.
			int step = ScreenUtils.isLandscape(context) ? panelCounts[1] : panelCounts[0];

			// startIndex keeps the stored position as a fallback. newStartIndex is the candidate
			// after paging.
			int startIndex = WidgetPreferences.getStartIndex(context, appWidgetId);
			int newStartIndex = WidgetPreferences.getStartIndex(context, appWidgetId);
			
			if (intent != null) {
				String action = intent.getAction();
				if (downActionName(providerName).equals(action)) {
					// Paging down is not bounded by the task count here; running past the end is
					// caught below when no panel would be visible.
					newStartIndex = Math.max(0, newStartIndex + step);
				} else if (upActionName(providerName).equals(action)) {
					newStartIndex = Math.max(0, newStartIndex - step);
				}
			}

			TaskDatabase.getInstance(context);
			// The cursor is closed in the finally block on every path, including when building the
			// views throws.
			final Cursor cursor = WidgetTaskQuery.queryTasks(context, appWidgetId);
			try {
				final int taskCount = cursor.getCount();

				int visiblePanelCount = taskCount;
				// Tasks left from the candidate position, capped at the nine available slots. For
				// example, 12 tasks starting at 9 gives 3, and starting at 12 gives 0.
				visiblePanelCount = Math.max(0, Math.min(portraitPanelIds.length, visiblePanelCount - newStartIndex));
				if (visiblePanelCount == 0) {
					// nothing to show at the new position: keep the previous start index, clamped to the task count
					if(taskCount == 0){
						startIndex = 0;
					} else if (startIndex >= taskCount) {
						// Snaps back to the start of the last page. For 7 tasks and step 3, (7 -
						// 1) / 3 * 3 = 6, so only the seventh task is shown.
						startIndex = (taskCount - 1) / step * step;
					}
					visiblePanelCount = Math.max(0, Math.min(portraitPanelIds.length, taskCount - startIndex));
				} else {
					startIndex = newStartIndex;
				}
				// Saves the clamped position, so the next paging action starts from what is
				// actually displayed.
				WidgetPreferences.setStartIndex(context, appWidgetId, startIndex);

				// The classic theme uses the light layouts, otherwise the dark ones. "4x1"
				// providers have their own one-row variants.
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), TaskWidgetConfiguratorActivity
					.isClassicTheme(context, appWidgetId) ? providerName.endsWith("4x1") ? R.layout.task_widget_light_4x1 : R.layout.task_widget_light
					: providerName.endsWith("4x1") ? R.layout.task_widget_dark_4x1 : R.layout.task_widget_dark);

				final PendingIntent touchPendingIntent = WidgetActionReceiver.getFillInBroadcast(context, appWidgetId);
				// The shared touch areas get a click target only when WidgetActionReceiver returns
				// a PendingIntent.
				if (touchPendingIntent != null) {
			        remoteViews.setOnClickPendingIntent(R.id.headerTouchArea, touchPendingIntent);
					remoteViews.setOnClickPendingIntent(R.id.centerTouchAreaPortrait, touchPendingIntent);
					remoteViews.setOnClickPendingIntent(R.id.centerTouchAreaLandscape, touchPendingIntent);
					remoteViews.setOnClickPendingIntent(R.id.footerTouchArea, touchPendingIntent);
				}

				int panelSizeP = getPanelCounts(context, providerName)[0];
				int panelSizeL = getPanelCounts(context, providerName)[1];

				remoteViews.setOnClickPendingIntent(R.id.NewTextButton,
					WidgetActionReceiver.getNewTaskBroadcast(context, appWidgetId));
				remoteViews.setOnClickPendingIntent(R.id.NewSpeechButton,
					WidgetActionReceiver.getVoiceBroadcast(context, appWidgetId));
				remoteViews.setOnClickPendingIntent(R.id.WidgetConfigurationButton,
					WidgetActionReceiver.getConfigBroadcast(context, TaskWidgetConfiguratorActivity.class, appWidgetId));

				// Both orientations' buttons fire the same provider-specific action. The widget id
				// in the extra tells onReceive which instance to page.
				remoteViews.setOnClickPendingIntent(R.id.DownButtonP,
					createActionIntent(context, downActionName(providerName), appWidgetId));
				remoteViews.setOnClickPendingIntent(R.id.DownButtonL,
					createActionIntent(context, downActionName(providerName), appWidgetId));
				remoteViews.setOnClickPendingIntent(R.id.UpButtonP,
					createActionIntent(context, upActionName(providerName), appWidgetId));
				remoteViews.setOnClickPendingIntent(R.id.UpButtonL,
					createActionIntent(context, upActionName(providerName), appWidgetId));

				// Arrow images are switched to enabled or disabled versions only on FROYO and
				// later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					// A "4x1" widget uses left and right arrows and only the portrait button ids.
					// Its "next" state follows the panel size of the current orientation.
					if (providerName.endsWith("4x1")) {
						if (TaskWidgetConfiguratorActivity.isClassicTheme(context, appWidgetId)) {
							remoteViews.setInt(
								R.id.DownButtonP,
								"setImageResource",
								(ScreenUtils.isLandscape(context) ? startIndex + panelSizeL >= taskCount
									: startIndex + panelSizeP >= taskCount) ? R.drawable.ic_action_arrow_right_dis
									: R.drawable.ic_action_arrow_right);
							remoteViews.setInt(R.id.UpButtonP, "setImageResource", startIndex > 0 ? R.drawable.ic_action_arrow_left
								: R.drawable.ic_action_arrow_left_dis);
						} else {
							remoteViews.setInt(
								R.id.DownButtonP,
								"setImageResource",
								(ScreenUtils.isLandscape(context) ? startIndex + panelSizeL >= taskCount
									: startIndex + panelSizeP >= taskCount) ? R.drawable.ic_action_arrow_right_dark_dis
									: R.drawable.ic_action_arrow_right_dark);
							remoteViews.setInt(R.id.UpButtonP, "setImageResource",
								startIndex > 0 ? R.drawable.ic_action_arrow_left_dark : R.drawable.ic_action_arrow_left_dark_dis);
						}
					} else {
						if (TaskWidgetConfiguratorActivity.isClassicTheme(context, appWidgetId)) {
							// Down is enabled while tasks remain after this page. For example,
							// with start 3, 3 panels and 7 tasks, 3 + 3 < 7 enables it. Up is
							// enabled whenever start is above 0.
							remoteViews.setInt(R.id.DownButtonP, "setImageResource",
								startIndex + panelSizeP < taskCount ? R.drawable.ic_action_arrow_down : R.drawable.ic_action_arrow_down_dis);
							remoteViews.setInt(R.id.UpButtonP, "setImageResource",
								startIndex > 0 ? R.drawable.ic_action_arrow_up : R.drawable.ic_action_arrow_up_dis);
							remoteViews.setInt(R.id.DownButtonL, "setImageResource",
								startIndex + panelSizeL < taskCount ? R.drawable.ic_action_arrow_down : R.drawable.ic_action_arrow_down_dis);
							remoteViews.setInt(R.id.UpButtonL, "setImageResource",
								startIndex > 0 ? R.drawable.ic_action_arrow_up : R.drawable.ic_action_arrow_up_dis);
						} else {
							remoteViews.setInt(R.id.DownButtonP, "setImageResource", startIndex + panelSizeP < taskCount ? R.drawable.ic_action_arrow_down_dark
								: R.drawable.ic_action_arrow_down_dark_dis);
							remoteViews.setInt(R.id.UpButtonP, "setImageResource",
								startIndex > 0 ? R.drawable.ic_action_arrow_up_dark : R.drawable.ic_action_arrow_up_dark_dis);
							remoteViews.setInt(R.id.DownButtonL, "setImageResource", startIndex + panelSizeL < taskCount ? R.drawable.ic_action_arrow_down_dark
								: R.drawable.ic_action_arrow_down_dark_dis);
							remoteViews.setInt(R.id.UpButtonL, "setImageResource",
								startIndex > 0 ? R.drawable.ic_action_arrow_up_dark : R.drawable.ic_action_arrow_up_dark_dis);
						}
					}
				}

				// With at most one task on the page, the header shows the singular label and hides
				// the "till" text and end number.
				if (Math.min(visiblePanelCount, panelSizeP) <= 1) {
					remoteViews.setInt(R.id.Tasksp, "setText", R.string.Task);
					remoteViews.setViewVisibility(R.id.TasksTillp, View.GONE);
					remoteViews.setViewVisibility(R.id.TaskNo_Endp, View.GONE);
				} else {
					remoteViews.setInt(R.id.Tasksp, "setText", R.string.Tasks);
					remoteViews.setViewVisibility(R.id.TasksTillp, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.TaskNo_Endp, View.VISIBLE);
				}

				if (Math.min(visiblePanelCount, panelSizeL) <= 1) {
					remoteViews.setInt(R.id.Tasksl, "setText", R.string.Task);
					remoteViews.setViewVisibility(R.id.TasksTilll, View.GONE);
					remoteViews.setViewVisibility(R.id.TaskNo_Endl, View.GONE);
				} else {
					remoteViews.setInt(R.id.Tasksl, "setText", R.string.Tasks);
					remoteViews.setViewVisibility(R.id.TasksTilll, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.TaskNo_Endl, View.VISIBLE);
				}

				// The first shown task is reported 1-based. With no tasks, visiblePanelCount is 0
				// and this shows "0".
				remoteViews.setTextViewText(R.id.TaskNo_Startp, Integer.toString(startIndex + Math.min(visiblePanelCount, 1)));
				remoteViews.setTextViewText(R.id.TaskNo_Startl, Integer.toString(startIndex + Math.min(visiblePanelCount, 1)));

				// visiblePanelCount may exceed the panels this orientation shows, so it is capped
				// by the panel size. For example, start 3 with 4 visible and 3 portrait panels
				// reads "4" to "6".
				remoteViews.setTextViewText(R.id.TaskNo_Endp, Integer.toString(startIndex + Math.min(visiblePanelCount, panelSizeP)));
				remoteViews.setTextViewText(R.id.TaskNo_Endl, Integer.toString(startIndex + Math.min(visiblePanelCount, panelSizeL)));

				remoteViews.setTextViewText(R.id.TaskNo_Total, Integer.toString(taskCount));

				final TaskCursor taskCursor = new TaskCursor(cursor);
				// All nine slots of both orientations are visited so that earlier panels are
				// cleared. Rows past the task count are never read, because fillTaskPanel only
				// reads the cursor when i < visiblePanelCount.
				for (int i = 0; i < portraitPanelIds.length; i++) {
					cursor.moveToPosition(i + startIndex);
					fillTaskPanel(context, providerName, remoteViews, appWidgetId, taskCursor, visiblePanelCount, i, panelSizeP,
						portraitPanelIds[i]);
					fillTaskPanel(context, providerName, remoteViews, appWidgetId, taskCursor, visiblePanelCount, i, panelSizeL,
						landscapePanelIds[i]);
				}
				// The finished tree replaces the widget's whole previous view in one call.
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
			} finally {
				IoUtils.closeQuietly(cursor);
			}
		}
	}

	private static void fillTaskPanel(Context context, String providerName, RemoteViews remoteViews, int appWidgetId, TaskCursor taskCursor,
		int visiblePanelCount, int i, int panelSize, int taskPanelId) {
		// Clearing first keeps repeated updates from stacking panels in the same container. Slots
		// at or beyond panelSize stay empty.
		remoteViews.removeAllViews(taskPanelId);
		if(i < panelSize){
			RemoteViews panelView = new RemoteViews(context.getPackageName(), 
					TaskWidgetConfiguratorActivity.isClassicTheme(context, appWidgetId) ? R.layout.task_widget_light_task : R.layout.task_widget_dark_task);
	
			// Unused slots on a partial page get an invisible panel, which keeps its space in the
			// layout.
			if (i >= visiblePanelCount) {
				panelView.setViewVisibility(R.id.TaskView, View.INVISIBLE);
			} else {
				if (providerName.endsWith("4x1")) {
					panelView.setViewVisibility(R.id.separator, View.GONE);
				} else if (providerName.endsWith("2x2")) {
					panelView.setViewVisibility(R.id.separator, View.GONE);
				}
	
				panelView.setInt(R.id.Prio, "setImageLevel", taskCursor.getPriority());
	
				// A task with no stored state is shown with the user's default state. "Done" is
				// decided by comparing to the enum ordinal.
				final int state = taskCursor.getStateOrDefault(DefaultPreferences.getDefaultTaskState(context));
				final boolean done = state == TaskState.DONE.ordinal();
				panelView.setInt(R.id.TaskState, "setImageResource", TaskState.fromValue(state).iconResId);
	
				panelView.setTextViewText(R.id.Category, taskCursor.getCategoryName());
	
				final Date due = taskCursor.getDue();
				final Long dueDate = due == null ? null : due.getTime();
				final boolean dueWholeDay = taskCursor.isDueWholeDay();
	
				// Day boundaries in local time. Time.set takes (second, minute, hour, monthDay,
				// month, year), and normalize rolls over values such as monthDay 0 or hour 24.
				// yesterdayStart is the previous midnight, and yesterdayEnd is one millisecond
				// before today's midnight.
				Time t = new Time();
				t.setToNow();
				t.set(0, 0, 0, t.monthDay - 1, t.month, t.year);
				final long yesterdayStart = t.normalize(true);
	
				t.setToNow();
				t.set(0, 0, 0, t.monthDay, t.month, t.year);
				final long yesterdayEnd = t.normalize(true) - 1;
	
				t.setToNow();
				// Hour 24 of today normalizes to the next midnight, so subtracting 1 gives the
				// last millisecond of today. The same is done for tomorrow below.
				t.set(0, 0, 24, t.monthDay, t.month, t.year);
				final long todayEnd = t.normalize(true) - 1;
	
				t.setToNow();
				t.set(0, 0, 24, t.monthDay + 1, t.month, t.year);
				final long tomorrowEnd = t.normalize(true) - 1;
	
				// Any due time before the last millisecond of today counts as overdue, including
				// earlier times today. Tasks without a due date are never overdue.
				final boolean overdue = dueDate != null && dueDate < todayEnd;
	
				panelView.setTextViewText(R.id.Due,
					Task.formatDueText(context, dueDate, dueWholeDay, yesterdayStart, yesterdayEnd, todayEnd, tomorrowEnd));
				// From FROYO on, the due text gets its own background: green when done, red when
				// overdue, otherwise transparent. Older versions paint the same drawable into the
				// separate Due21 image and hide nothing.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					panelView.setInt(R.id.Due, "setBackgroundResource", done ? R.drawable.greenback : overdue ? R.drawable.redback
						: android.R.color.transparent);
					if (TaskWidgetConfiguratorActivity.isClassicTheme(context, appWidgetId)) {
						panelView.setInt(R.id.Due, "setTextColor", done ? Color.BLACK : overdue ? Color.WHITE : Color.BLACK);
					} else {
						panelView.setInt(R.id.Due, "setTextColor", done ? Color.BLACK : Color.WHITE);
					}
					panelView.setViewVisibility(R.id.Due21, View.GONE);
				} else {
					panelView.setInt(R.id.Due21, "setImageResource", done ? R.drawable.greenback : overdue ? R.drawable.redback
						: android.R.color.transparent);
					panelView.setInt(R.id.Due, "setTextColor",
						TaskWidgetConfiguratorActivity.isClassicTheme(context, appWidgetId) ? Color.BLACK : Color.WHITE);
				}
	
				panelView.setTextViewText(R.id.Title, StringUtils.defaultIfEmpty(taskCursor.getTitle(), context.getText(R.string.Title_Null)));
	
				panelView.setViewVisibility(R.id.Prio, TaskWidgetConfiguratorActivity.isPriorityShown(context, appWidgetId) ? View.VISIBLE
					: View.GONE);
				panelView.setViewVisibility(R.id.TaskState, TaskWidgetConfiguratorActivity.isStatusShown(context, appWidgetId) ? View.VISIBLE
					: View.GONE);
				panelView.setViewVisibility(R.id.Category, TaskWidgetConfiguratorActivity.isCategoryShown(context, appWidgetId) ? View.VISIBLE
					: View.GONE);
				panelView.setViewVisibility(R.id.Due,
					TaskWidgetConfiguratorActivity.isDateShown(context, appWidgetId) ? View.VISIBLE : View.GONE);
				panelView.setViewVisibility(R.id.Due21, TaskWidgetConfiguratorActivity.isDateShown(context, appWidgetId)
					&& Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? View.VISIBLE : View.GONE);
	
				final boolean alarmActive = TaskAlarm.isActiveLabel(taskCursor.getAlarmSpec());
				panelView.setViewVisibility(R.id.Alarm, TaskWidgetConfiguratorActivity.isAlertShown(context, appWidgetId) && alarmActive ? View.VISIBLE
					: View.GONE);
	
				final boolean repeating = CountRepetition.parse(taskCursor.getRepetition()) != null;
				panelView.setViewVisibility(R.id.Repeating, TaskWidgetConfiguratorActivity.isRepetitionShown(context, appWidgetId) && repeating
					? View.VISIBLE : View.GONE);
	
				// Maps the task-entry touch setting to the action code sent to
				// WidgetActionReceiver: 0 sends 0 without a task id, 2 sends 3, 3 sends 4, 4
				// leaves -1, and any other value sends 1.
				int globalAction = -1;
				boolean hasItem = true;
				switch (TaskWidgetConfiguratorActivity.getTouchActionTaskEntry(context, appWidgetId)) {
				case 0:
					globalAction = 0;
					hasItem = false;
					break;
				case 2:
					globalAction = 3;
					break;
				case 3:
					globalAction = 4;
					break;
				case 4:
					break;
				default:
					globalAction = 1;
					break;
				}
	
				final Long taskId = taskCursor.getId();
				final Intent taskEntryActionIntent = new Intent(context, WidgetActionReceiver.class);
				// The widget and task ids are put into the action string because PendingIntents
				// that differ only in extras count as the same. With FLAG_UPDATE_CURRENT and the
				// same request code, each panel would otherwise overwrite the others' extras.
				taskEntryActionIntent.setAction("com.solroria.taskstodo.global_action for widget_" + appWidgetId + " task " + taskId);
				taskEntryActionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				taskEntryActionIntent.putExtra("global_action_extra", globalAction);
				if (hasItem) {
					taskEntryActionIntent.putExtra("ITEM_TO_EDIT_ID", taskId);
				}
				final PendingIntent taskEntryActionPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, taskEntryActionIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
				panelView.setOnClickPendingIntent(R.id.TaskView, taskEntryActionPendingIntent);
	
				hasItem = true;
				// The state-icon setting either reuses the entry action (0, with no task id when
				// that action is 0) or sets its own action: 2 sends 4, and any other value sends
				// 3.
				switch (TaskWidgetConfiguratorActivity.getTouchActionTaskState(context, appWidgetId)) {
				case 0:
					// keeps the task entry action
					if (globalAction == 0) {
						hasItem = false;
					}
					break;
				case 2:
					globalAction = 4;
					break;
				default:
					globalAction = 3;
					break;
				}
                
				final Intent taskStateActionIntent = new Intent(context, WidgetActionReceiver.class);
				// The extra "status" word keeps this PendingIntent apart from the same task's
				// entry intent, which shares its request code.
				taskStateActionIntent.setAction("com.solroria.taskstodo.global_action status for widget_" + appWidgetId + " task " + taskId);
				taskStateActionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				taskStateActionIntent.putExtra("global_action_extra", globalAction);
				if (hasItem) {
					taskStateActionIntent.putExtra("ITEM_TO_EDIT_ID", taskId);
				}
				final PendingIntent taskStateActionPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, taskStateActionIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
				panelView.setOnClickPendingIntent(R.id.TaskState, taskStateActionPendingIntent);
			}

			remoteViews.addView(taskPanelId, panelView);
		}
	}

	/**
	 * An implicit broadcast with the paging action, using the widget id as request code, so each
	 * widget instance gets its own PendingIntent carrying its own id.
	 */
	private static PendingIntent createActionIntent(final Context context, final String action, int appWidgetId) {
		Intent intent = new Intent(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		return PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
	}
}
