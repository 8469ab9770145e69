/*
 * Runs one account sync at a time for a subclass-supplied service. Under a lock shared by all
 * adapters, onPerformSync checks the account, shows an ongoing notification and opens a session
 * through createSession. It then calls start, performSync and commit on that session, and always
 * closes and clears it at the end. Failures are logged, counted in the session's SyncResult and,
 * for manual syncs only, shown as an error notification; i/o and JSON failures also set a growing
 * retry delay. The session field is shared with onSyncCanceled, which runs on another thread.
 */
package com.solroria.taskstodo.sync;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;

import com.solroria.errorreport.CrashReporter;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.sync.gtasks.adapter.GoogleTasksException;
import com.solroria.toodledo.api.HotspotLoginException;
import com.solroria.toodledo.NetworkUnavailableException;
import com.solroria.toodledo.SyncException;
import com.solroria.util.IoUtils;
import com.solroria.util.Logger;
import com.solroria.util.VersionUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.MessageFormat;

import org.json.JSONException;

/**
 * Base adapter for e.g. gtasks and toodledo
 */
public abstract class BaseSyncAdapter<S extends SyncContext> extends AbstractThreadedSyncAdapter {
	/**
	 * Static, so one lock covers every instance of every subclass in the process; two adapters
	 * never sync at once.
	 */
	private static Object syncLock = new Object();

	protected final Context context;
	/**
	 * Non-null only while onPerformSync runs a sync. It is volatile because onSyncCanceled reads
	 * it from another thread.
	 */
	protected volatile S session;

	/**
	 * Set afresh on each sync; notifyIfManual uses it so that failed automatic syncs are only
	 * logged.
	 */
	private boolean manualSync = false;
	/**
	 * Counts consecutive retry-scheduling failures, capped at 5 by scheduleRetry and reset to 0
	 * after a committed sync.
	 */
	private int retryCount = 0;
	/**
	 * Cached ongoing notification; cancelSyncNotification sets it to null, so the next sync
	 * rebuilds it.
	 */
	protected Notification syncNotification = null;

	/**
	 * Constructs BaseSyncAdapter instance.
	 *
	 * @param context the applications context
	 */
	public BaseSyncAdapter(Context context) {
		// With autoInitialize true, the base class handles SYNC_EXTRAS_INITIALIZE requests by
		// marking the account syncable, without calling onPerformSync.
		super(context, true);
		this.context = context;
	}

	/**
	 * Called when sync is canceled.
	 *
	 * Note that this call is only available from API level 8 and higher.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	public void onSyncCanceled() {
		// A null session means no sync is in progress, so there is nothing to cancel. Read once,
		// since the sync thread clears the field when it ends.
		final S session = this.session;
		if (session == null) {
			Logger.info("Ignoring cancel sync; not synching");
		}
		else {
			Logger.info("Canceling sync for " + session.getDescription());
			session.cancel();
			// The base implementation exists only from API 8; it interrupts the thread running the
			// sync.
			if (VersionUtils.isApi8OrLater()) {
				super.onSyncCanceled();
			}
		}
	}

	/**
	 * Syncs the configured account; a request for any other account is only logged.
	 */
	@Override
	public final void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		synchronized(syncLock) {
			try {
				// A missing extra counts as an automatic sync.
				manualSync = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);

				final Account syncAccount = getSyncAccount();
				// A null configured account also fails here. The return still runs the outer
				// finally, which logs and clears the session.
				if (!account.equals(syncAccount)) {
					Logger.warn("Tried to sync account " + account + " but account " + syncAccount + " is configured");
					return;
				}

				Logger.info("Started " + (manualSync ? "manual" : "auto") + " sync for " + SyncContext.describe(account, authority));

				try {
					// Shown before the session is created, so setup time is covered. The inner
					// finally removes it even when createSession or performSync throws.
					showSyncNotification();

					IoUtils.closeQuietly(session);
					session = createSession(context, syncAccount, authority, syncResult);
					// A null session ends the sync quietly, with no failure reported.
					if (session == null) {
						return;
					}

					session.start();
					performSync(syncAccount, authority);

					// A canceled run skips commit and keeps retryCount unchanged.
					if (session != null && !session.isCanceled()) {
						session.commit();

						retryCount = 0;
					}
				}
				finally {
					cancelSyncNotification();
				}

			}
			catch (OperationCanceledException e) {
				// The inner finally has already removed the sync notification, so any error
				// notification posted from here appears after it.
				handleSyncFailure(e, account, authority);

			}
			catch (AuthenticatorException e) {
				handleSyncFailure(e, account, authority);

			}
			catch (IOException e) {
				handleSyncFailure(e, account, authority);
				// Only i/o and JSON failures schedule a retry delay; the other failure types leave
				// the sync manager's own scheduling in place.
				scheduleRetry();

			}
			catch (JSONException e) {
				handleSyncFailure(e, account, authority);
				scheduleRetry();

			}
			catch (SyncException e) {
				handleSyncFailure(e, account, authority);

			}
			catch (GoogleTasksException e) {
				CrashReporter.saveReport(context, e);
				handleSyncFailure(e, account, authority);

			}
			catch (Throwable t) {
				// SQLException and other runtime errors land here, so handleSyncFailure still
				// picks their message by type after a crash report is saved.
				CrashReporter.saveReport(context, t);
				handleSyncFailure(t, account, authority);

			}
			finally {
				// The session is null here if createSession returned null or threw.
				Logger.info("Finished sync for " + SyncContext.describe(account, authority) + ". " + (session == null ? "" : session.syncResult));

				IoUtils.closeQuietly(session);
				session = null;
			}
		}
	}

	/**
	 * Checks run in order and the first match wins. NetworkUnavailableException and
	 * HotspotLoginException are tested before IOException, so their own messages win if they are
	 * subtypes of it. The session can be null when the failure came from createSession, hence each
	 * guard.
	 */
	private void handleSyncFailure(Throwable e, Account account, String authority) {
		if (e instanceof OperationCanceledException) {
			// A cancel changes no stats and posts no notification.
			Logger.info("Canceled sync for " + SyncContext.describe(account, authority), e);
		}
		else if (e instanceof AuthenticatorException) {
			if (session != null) {
				session.syncResult.stats.numAuthExceptions++;
			}
			Logger.error("Terminating sync for " + SyncContext.describe(account, authority) + " due to an authentication error", e);
			notifyIfManual(R.string.adapter_terminated_authentication, e.getMessage());
		}
		else if (e instanceof NetworkUnavailableException) {
			Logger.error("Terminating sync for " + SyncContext.describe(account, authority) + " because the network is not available", e);
			// The network message gets an empty detail.
			notifyIfManual(R.string.ToodledoSyncNow_NoNetConnection, "");
		}
		else if (e instanceof HotspotLoginException) {
			if (session != null) {
				session.syncResult.stats.numIoExceptions++;
			}
			Logger.error("Terminating sync for " + SyncContext.describe(account, authority) + " due to a wifi hotspot logon", e);
			notifyIfManual(R.string.adapter_terminated_wifi_hotspot, e.getMessage());
		}
		else if (e instanceof IOException) {
			if (session != null) {
				session.syncResult.stats.numIoExceptions++;
			}
			Logger.error("Terminating sync for " + SyncContext.describe(account, authority) + " due to an i/o error", e);
			notifyIfManual(R.string.adapter_terminated_io, e.getMessage());
		}
		else if (e instanceof SyncException) {
			if (session != null) {
				session.syncResult.stats.numIoExceptions++;
			}
			Logger.error("Terminating sync for " + SyncContext.describe(account, authority) + " due to an toodledo error", e);
			notifyIfManual(R.string.login_activity_toodledo_exception, e.getMessage());
		}
		else if (e instanceof SQLException) {
			if (session != null) {
				session.syncResult.databaseError = true;
			}
			Logger.error("Terminating sync for " + SyncContext.describe(account, authority) + " due to an sql error", e);
			notifyIfManual(R.string.adapter_terminated_sql, e.getMessage());
		}
		else {
			if (session != null) {
				session.syncResult.stats.numIoExceptions++;
			}
			Logger.error("Terminating sync for " + SyncContext.describe(account, authority) + " due to an unexpected error", e);
			notifyIfManual(R.string.adapter_terminated_unexpected, e.getMessage());
		}
	}

	/**
	 * Posts only during a user-requested sync.
	 */
	private void notifyIfManual(int messageId, String message) {
		if (!manualSync) {
			return;
		}
		showErrorNotification(messageId, message);
	}

	private void scheduleRetry() {
		// For example, the first failure gives retryCount 1 and 60 * 2 = 120 s. The fifth and any
		// later failure stay at 60 * 32 = 1920 s.
		retryCount = Math.min(5, retryCount + 1);
		final long delaySeconds = 60 * (long)Math.pow(2, retryCount);	// 2m, 4m, 8m ... up to 32m

		setRepeatDelay(delaySeconds);
	}

	/**
	 * Sets the repeat delay for this sync: the sync manager runs no sync of this account and
	 * authority before the delay has passed.
	 * <p/>
	 * This method only does something if the device SDK is 8 or higher.
	 *
	 * @param delaySeconds the delay in seconds
	 */
	protected final void setRepeatDelay(long delaySeconds) {
		// With no session there is no SyncResult to set. Since the session is always null between
		// syncs, an IOException thrown by createSession sets no delay.
		if (session == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			return;
		}
		try {
			// Looked up by reflection because the field only exists from API 8. Any failure is
			// logged and never thrown.
			Field delayUntilField = SyncResult.class.getField("delayUntil");
			// Converts to an absolute time, for example 1000000 s now plus 120 gives 1000120.
			delayUntilField.set(session.syncResult, System.currentTimeMillis() / 1000 + delaySeconds);	// API 8 and higher; seconds since the epoch
			Logger.info("Set sync to repeat in " + delaySeconds + " seconds");
		}
		catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * gets the account associated with this sync provider.
	 *
	 * @return the sync account
	 */
	protected abstract Account getSyncAccount();

	/**
	 * May return null to skip the sync; the result becomes the session that onSyncCanceled can
	 * cancel.
	 */
	protected abstract S createSession(Context context, Account account, String authority, SyncResult syncResult) throws AuthenticatorException, OperationCanceledException, IOException;

	/**
	 * Performs sync operations. This method is called within the synchronized section of onPerformSync() and
	 * provides derived classes with this opportunity.
	 *
	 * @param account the active account
	 * @param authority authority to sync with
	 */
	public abstract void performSync(Account account, String authority) throws AuthenticatorException, SyncException, IOException, JSONException;

	/**
	 * Builds the notification only once per sync and re-posts it under the subclass's sync id. The
	 * empty Intent gives a tap target that opens nothing specific.
	 */
	private synchronized void showSyncNotification() {
		if (syncNotification == null) {
			syncNotification = new Notification(R.drawable.ic_action_reload_dark_small, null, System.currentTimeMillis());

			Intent intent = new Intent();
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

			syncNotification.setLatestEventInfo(context, context.getText(R.string.sync_adapter_synching), null, pendingIntent);
			// Marks the notification as ongoing, so the user cannot dismiss it while the sync
			// runs.
			syncNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		}
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(getSyncNotificationId(), syncNotification);
	}

	/**
	 * Id shared by showSyncNotification and cancelSyncNotification.
	 */
	protected abstract int getSyncNotificationId();

	private synchronized void cancelSyncNotification() {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(getSyncNotificationId());
		// Clearing the cache makes the next showSyncNotification build a new notification.
		syncNotification = null;
	}

	protected final void showErrorNotification(int title, String details) {
		postErrorNotification(title, details, new Intent());
	}

	protected final void postErrorNotification(int title, String details, Intent intent) {
		String terminated = context.getString(R.string.adapter_terminated);

		// notify the user
		Notification notification = new Notification(R.drawable.app_small, terminated, System.currentTimeMillis());

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		// The title resource is a MessageFormat pattern, so {0} takes the details. For example,
		// "Failed: {0}" with "timeout" gives "Failed: timeout". Apostrophes in the resource act as
		// quote characters.
		String contentText = MessageFormat.format(context.getString(title), details);
		notification.setLatestEventInfo(context, terminated, contentText, pendingIntent);
		notification.defaults = Notification.DEFAULT_LIGHTS;
		// The notification is removed when tapped, and only the lights default is used.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each error reuses one id, so a newer error replaces the older one.
		notificationManager.notify(getErrorNotificationId(), notification);

	}

	protected abstract int getErrorNotificationId();

}
