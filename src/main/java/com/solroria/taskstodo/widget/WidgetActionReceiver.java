/*
 * Builds the pending intents behind a task widget's buttons, its list template and its background,
 * and handles the broadcasts they send. Each broadcast names a numbered global action in
 * "global_action_extra": onReceive starts an activity through createActivityIntent, opens the
 * widget's configure activity, starts adding a sync account, or marks a task DONE in the database.
 * Each intent gets an action holding the widget id and a data URI made from the intent itself, so
 * intents that differ only in extras still count as different pending intents.
 */
package com.solroria.taskstodo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskNotifier;
import com.solroria.taskstodo.database.TaskState;
import com.solroria.taskstodo.sync.SyncAccountType;
import com.solroria.taskstodo.sync.SyncProvider;
import com.solroria.taskstodo.ui.task.SelectStatusDialogActivity;
import com.solroria.taskstodo.ui.task.TaskActivity;
import com.solroria.taskstodo.ui.task.TaskEditorStandaloneActivity;
import com.solroria.util.IoUtils;
import com.solroria.util.Logger;

import java.text.MessageFormat;

public class WidgetActionReceiver extends BroadcastReceiver {

	public static PendingIntent getConfigBroadcast(Context context, Class<?> cls, int appWidgetId) {
		Intent intent = new Intent(context, WidgetActionReceiver.class);
		intent.setAction("com.solroria.taskstodo.global_action_5 for widget_" + appWidgetId);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("global_action_extra_config_class", cls.getCanonicalName());
		intent.putExtra("global_action_extra", 5);
		// Pending intent matching ignores extras but compares data, so the URI made from the whole
		// intent keeps each widget's and each action's pending intent apart, even with the same
		// request code.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		return PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
	}

	public static PendingIntent getSyncBroadcast(Context context, int appWidgetId) {
		Intent intent = new Intent(context, WidgetActionReceiver.class);
		intent.setAction("com.solroria.taskstodo.global_action_6 for widget_" + appWidgetId);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("global_action_extra", 6);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		return PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
	}

	public static PendingIntent getNewTaskBroadcast(Context context, int appWidgetId) {
		Intent intent = new Intent(context, WidgetActionReceiver.class);
		intent.setAction("com.solroria.taskstodo.global_action_2 for widget_" + appWidgetId);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("global_action_extra", 2);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		return PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
	}

	public static PendingIntent getVoiceBroadcast(Context context, int appWidgetId) {
		Intent newTaskIntent = new Intent(context, WidgetActionReceiver.class);
		newTaskIntent.setAction("com.solroria.taskstodo.global_action_2 for widget_" + appWidgetId);
		newTaskIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		newTaskIntent.putExtra("START_VOICE_RECOGNITION_EXTRA", true);
		newTaskIntent.putExtra("global_action_extra", 2);
		// Same action and request code as the new-task intent, but the voice extra is part of the
		// data URI, so the two pending intents stay separate.
		newTaskIntent.setData(Uri.parse(newTaskIntent.toUri(Intent.URI_INTENT_SCHEME)));
		return PendingIntent.getBroadcast(context, appWidgetId, newTaskIntent, 0);
	}

	/**
	 * Accepts only global actions 0, 1, 2, 3 and 5 and throws for any other. Negative or null task
	 * and widget ids are left out of the extras. Action 3 replaces the activity class with the
	 * state dialog, and action 5 uses the class name given.
	 */
	private static Intent createActivityIntent(final Context context, final int globalAction, final Long taskId, final Integer appWidgetId, final String cls, final boolean voiceRecognition) {
		Class<?> activityClass;
		if (appWidgetId != null && WidgetTaskQuery.isStandaloneEditor(context, appWidgetId))
			activityClass = TaskEditorStandaloneActivity.class;
		else
			activityClass = TaskActivity.class;
		Intent intent = new Intent(context, activityClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (taskId != null && taskId >= 0)
			intent.putExtra("ITEM_TO_EDIT_ID", taskId);
		if (appWidgetId != null && appWidgetId >= 0)
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		if (voiceRecognition)
			intent.putExtra("START_VOICE_RECOGNITION_EXTRA", true);

		switch (globalAction) {
		case 2:
			intent.setAction("com.solroria.taskstodo.action.NEW_ITEM");
			break;
		case 0:
			intent.setAction("com.solroria.taskstodo.action.TASKLIST_FROM_GLOBAL");
			intent.putExtra("KEEP_DETAILS_OPEN", true);
			break;
		case 1:
			intent.setAction("EditTask_" + taskId);
			break;
		case 3:
			intent.setClass(context, SelectStatusDialogActivity.class);
			break;
		case 5:
			intent.setClassName(context, cls);
			break;
		default:
			throw new IllegalStateException();
		}

		// Set last, so the URI covers the final class, action and extras.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		return intent;
	}

	public static PendingIntent getFillInBroadcast(Context context, int appWidgetId) {
		PendingIntent fillIn;
		// Background setting 1 gives a broadcast with no action code or target. Every other value
		// opens the task list with details kept open.
		final int touchActionBackground = TaskWidgetConfiguratorActivity.getTouchActionBackground(context, appWidgetId);
		switch (touchActionBackground) {
		case 1:
			fillIn = PendingIntent.getBroadcast(context, appWidgetId, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
			break;
		default:
			fillIn = PendingIntent.getActivity(context, appWidgetId, createActivityIntent(context, 0, null, null, null, false), PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		}
		return fillIn;
	}

	public static PendingIntent getActionPendingIntent(Context context, int appWidgetId) {
		PendingIntent pendingIntent;
		int touchActionTaskEntry = TaskWidgetConfiguratorActivity.getTouchActionTaskEntry(context, appWidgetId);
		// Template for the list rows; the row's fill-in adds the global action and the task id.
		// Completion, no action, or a non-standalone editor go through this receiver. Otherwise
		// the template opens an activity directly, using the state dialog when the entry setting
		// is 2.
		if (touchActionTaskEntry == 3 //
			|| touchActionTaskEntry == 4 //
			|| !WidgetTaskQuery.isStandaloneEditor(context, appWidgetId)) {
			Intent intent = new Intent(context, WidgetActionReceiver.class);
			intent.setAction("com.solroria.taskstodo.global_action_" + touchActionTaskEntry + " for widget_" + appWidgetId);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
			pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			Intent intent = new Intent(context, TaskActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (TaskWidgetConfiguratorActivity.getTouchActionTaskEntry(context, appWidgetId) == 2)
				intent.setClass(context, SelectStatusDialogActivity.class);
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
			pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingIntent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int action = intent.getIntExtra("global_action_extra", -1);
		// Defaults: action -1 matches no case and is ignored; widget id -10 and task id -1 are
		// negative, so createActivityIntent omits them.
		final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -10);
		final long taskId = intent.getLongExtra("ITEM_TO_EDIT_ID", -1);
		final boolean voiceRecognition = intent.getBooleanExtra("START_VOICE_RECOGNITION_EXTRA", false);
		Logger.info("GlobalAction " + action + " " + appWidgetId + " " + intent);
		// Global actions: 0 open task list, 1 edit task, 2 new task, 3 select state,
		// 4 set completed, 5 configure widget, 6 sync
		switch (action) {
		case 2:
		case 0:
		case 1:
		case 3:
			context.startActivity(createActivityIntent(context, action, taskId, appWidgetId, null, voiceRecognition));
			break;
		case 5:
			final String configCls = intent.getStringExtra("global_action_extra_config_class");
			// Opens only the configure activity that the widget's provider info declares in this
			// package; a missing class or unknown widget does nothing.
			if (isConfigureActivity(context, appWidgetId, configCls))
				context.startActivity(createActivityIntent(context, action, null, appWidgetId, configCls, false));
			break;
		case 6:
			SyncProvider.getInstance().addAccount(context, SyncAccountType.NotSpecified);
			break;
		case 4:
			final Long taskIdCompleted = taskId;
			Logger.info("SetCompleted " + taskIdCompleted);
			if (taskIdCompleted != null) {
				// The database is closed in finally even if loading or saving throws. A task that
				// no longer exists is skipped without a message. The state change goes through
				// TaskNotifier before the task is saved.
				final TaskDatabase database = TaskDatabase.getInstance(context);
				try {
					// Load task
					final Task task = database.findTask(taskIdCompleted);
					if (task != null) {
						// Set status
						TaskNotifier.changeState(context, task, TaskState.DONE);
						database.updateTask(context, task);
						Toast.makeText(context, MessageFormat.format(context.getString(R.string.EditTask_TaskSaved), task.getTitle()), Toast.LENGTH_LONG).show();
					}
				} finally {
					IoUtils.closeQuietly(database);
				}
			}
			break;
		}
	}

	private static boolean isConfigureActivity(Context context, int appWidgetId, String cls) {
		if (cls == null)
			return false;
		// Info is null for a widget id the manager does not know, which makes the check fail.
		final AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
		return info != null && info.configure != null
				&& context.getPackageName().equals(info.configure.getPackageName())
				&& cls.equals(info.configure.getClassName());
	}

}
