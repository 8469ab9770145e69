/*
 * Schedules and cancels recurring syncs of the task provider for the Google Tasks and Toodledo
 * accounts. From Android 2.2 (FROYO) on, it calls ContentResolver's periodic-sync methods through
 * reflection. Below that version, it sets a one-shot RTC_WAKEUP alarm whose broadcast carries
 * action com.solroria.taskstodo.sync.PeriodicSync and an account-type extra. onReceive requests an
 * immediate sync unless the intent is the boot broadcast, then registers the schedule again; on
 * old versions, that sets the next alarm. A missing account-type extra, or NotSpecified, means
 * both services are handled.
 */
package com.solroria.taskstodo.sync;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;

import com.solroria.errorreport.CrashReporter;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.taskstodo.sync.gtasks.GTasksAccountSettings;
import com.solroria.taskstodo.sync.toodledo.ToodledoSettings;
import com.solroria.util.Logger;
import com.solroria.util.TimeUtils;

import java.lang.reflect.Method;

/**
 * Contains static helper methods to set up periodic sync with Google Tasks and Toodledo. Receives boot and periodic
 * sync broadcasts; before Android 2.2 the periodic sync is scheduled with the AlarmManager.
 */
public class AddPeriodicSyncWrapper extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Logger.debug("Periodic sync");

		SyncAccountType accountType;

		// The boot broadcast and intents built by createSyncIntent with a null type carry no
		// extra, so they cover both services.
		if (intent.hasExtra("com.solroria.taskstodo.sync.AccountType")) {
			accountType = (SyncAccountType) intent.getSerializableExtra("com.solroria.taskstodo.sync.AccountType");
		} else {
			accountType = SyncAccountType.NotSpecified;
		}

		// AlarmManager alarms do not survive a reboot, so after boot only the schedule below is
		// rebuilt, with no immediate sync.
		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// request a sync now unless woken by boot
			if (SyncAccountType.GTasks.equals(accountType) || SyncAccountType.NotSpecified.equals(accountType)) {
				Account account = GTasksAccountSettings.getAccount(context);
				// The empty extras bundle makes this a regular request rather than a manual one.
				if (account != null) ContentResolver.requestSync(account, TasksContentProvider.AUTHORITY, new Bundle());
			}

			if (SyncAccountType.Toodledo.equals(accountType) || SyncAccountType.NotSpecified.equals(accountType)) {
				Account account = ToodledoSettings.getSyncAccount(context);
				if (account != null) ContentResolver.requestSync(account, TasksContentProvider.AUTHORITY, new Bundle());
			}
		}

		// Runs for boot and periodic broadcasts alike. addPeriodicSync ignores a null account, so
		// a service without an account is skipped.
		if (SyncAccountType.GTasks.equals(accountType) || SyncAccountType.NotSpecified.equals(accountType)) {
			AddPeriodicSyncWrapper.addPeriodicSync(context, GTasksAccountSettings.getAccount(context));
		}

		if (SyncAccountType.Toodledo.equals(accountType) || SyncAccountType.NotSpecified.equals(accountType)) {
			AddPeriodicSyncWrapper.addPeriodicSync(context, ToodledoSettings.getSyncAccount(context));
		}
	}

	/**
	 * NotSpecified removes the schedules of both services, while GTasks or Toodledo removes only
	 * its own. The given type is passed through to the alarm-cancel path.
	 */
	public static void removePeriodicSyncs(final Context context, final SyncAccountType accountType) {
		if (SyncAccountType.GTasks.equals(accountType) || SyncAccountType.NotSpecified.equals(accountType)) {
			AddPeriodicSyncWrapper.removePeriodicSync(context, accountType, GTasksAccountSettings.getAccount(context));
		}

		if (SyncAccountType.Toodledo.equals(accountType) || SyncAccountType.NotSpecified.equals(accountType)) {
			AddPeriodicSyncWrapper.removePeriodicSync(context, accountType, ToodledoSettings.getSyncAccount(context));
		}
	}

	public static void removePeriodicSync(final Context context, final SyncAccountType accountType, final Account account) {
		// ContentResolver.removePeriodicSync exists only from API 8 on, so it is looked up by
		// reflection rather than called directly. A null account skips removal.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			if (account != null) {
				try {
					Method m = ContentResolver.class.getMethod("removePeriodicSync", Account.class, String.class,
							Bundle.class);

					m.invoke(null, account, TasksContentProvider.AUTHORITY, new Bundle());

					Logger.info("Removed periodic sync via android for account " + account);
				} catch (Exception e) {
					// Any reflection or invocation failure is stored as a crash report and is not
					// rethrown.
					CrashReporter.saveReport(context, e);
				}
			}
		} else {
			// Below 2.2 the schedule exists only as a pending alarm, so removing it means
			// cancelling the PendingIntent from createSyncIntent.
			final AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmmanager.cancel(AddPeriodicSyncWrapper.createSyncIntent(context, accountType));

			// also cancel the alarm registered without an account type
			alarmmanager.cancel(AddPeriodicSyncWrapper.createSyncIntent(context, null));

			Logger.info("Removed periodic sync via android for account " + account);
		}
	}

	/**
	 * Uses request code 0 and FLAG_UPDATE_CURRENT. PendingIntent matching ignores extras, so every
	 * account type yields the same broadcast identity, with its extras replaced by those of the
	 * latest call.
	 */
	private static PendingIntent createSyncIntent(final Context context, final SyncAccountType accountType) {
		final Intent intent = new Intent("com.solroria.taskstodo.sync.PeriodicSync");

		if (accountType != null) {
			intent.putExtra("com.solroria.taskstodo.sync.AccountType", accountType);
		}
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The service is inferred from account.type: "com.google" means Google Tasks and anything else
	 * means Toodledo. Each service reads its own interval setting in minutes, and a null account
	 * does nothing.
	 */
	public static void addPeriodicSync(final Context context, final Account account) {
		if (account != null) {
			int syncMinutes;
			SyncAccountType accountType;
			if ("com.google".equals(account.type)) {
				accountType = SyncAccountType.GTasks;
				syncMinutes = GTasksAccountSettings.getSyncInterval(context);
			} else {
				accountType = SyncAccountType.Toodledo;
				syncMinutes = ToodledoSettings.getSyncIntervalMinutes(context);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				try {
					Method m = ContentResolver.class.getMethod("addPeriodicSync", Account.class, String.class, Bundle.class,
							long.class);

					// Converts minutes to the seconds that the period argument expects, as a long;
					// for example, 30 minutes gives 1800.
					m.invoke(null, account, TasksContentProvider.AUTHORITY, new Bundle(), syncMinutes * 60L);

					Logger.info("Setup periodic sync via android for every " + syncMinutes + " minutes for account "
							+ account);
				} catch (Exception e) {
					CrashReporter.saveReport(context, e);
				}
			} else {
				final AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				final PendingIntent intent = AddPeriodicSyncWrapper.createSyncIntent(context, accountType);

				Time baseTime = new Time();
				baseTime.setToNow();
				// The minute field can exceed 59 here before TimeUtils.normalizeAllDay runs on it;
				// for example, 10:50 plus 30 minutes gives minute 80.
				baseTime.minute += syncMinutes;

				TimeUtils.normalizeAllDay(baseTime);
				final long triggerTime = TimeUtils.toMillisAllDay(baseTime);

				// Sets a one-shot alarm. The next alarm is set only when this broadcast reaches
				// onReceive, which calls this method again.
				alarmmanager.set(AlarmManager.RTC_WAKEUP, triggerTime, intent);
				Logger.info("Next sync time set to " + baseTime);
			}
		}
	}
}
