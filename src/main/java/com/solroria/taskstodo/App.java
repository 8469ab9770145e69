/*
 * Application subclass that stores itself as a static context when it is constructed. At startup
 * it detects a first run from an empty database list and stores the current version code in the
 * default preferences. When that code has changed it removes a sync account, then sets up the
 * default database, the system-start receiver and account recovery. It also logs the installer
 * package and the screen-size bucket. A synchronized map from alarm id to MediaPlayer lets callers
 * register, drop or stop the player for an alarm.
 */
package com.solroria.taskstodo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import com.solroria.errorreport.CrashReporter;
import com.solroria.taskstodo.backup.BackupManager;
import com.solroria.taskstodo.sync.SyncAccountType;
import com.solroria.taskstodo.sync.SyncProvider;
import com.solroria.taskstodo.sync.toodledo.authenticator.Workaround34880;
import com.solroria.util.AppConfig;
import com.solroria.util.Logger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class App extends com.solroria.util.app.App {
    /**
     * Assigned in the constructor, so getAppContext returns null until the application object
     * exists.
     */
    private static Context appContext = null;

    /**
     * Mark as first application run (no database exists yet).
     */
    private boolean firstRun = false;

    /**
     * Keyed by alarm id, and only read or written inside the synchronized methods below.
     */
    private final Map<Long, MediaPlayer> mediaPlayers = new HashMap<Long, MediaPlayer>();

    public App() {
        appContext = this;
        AppConfig.setContext (this);
    }

    /** Get the application context
     * @return the application context
     */
    public static Context getAppContext() {
        return appContext;
    }

    /* application initialization */
    @Override
    public void onCreate() {
        CrashReporter.getInstance (this);

        super.onCreate();

        final String[] dbList = databaseList();
        // Checked before anything opens the database, because initDefaults below creates it when
        // this is true.
        firstRun = dbList == null || dbList.length == 0;

        // Holds -1 when nothing is stored yet, so a fresh install always differs from the current
        // code and removes the account.
        final int prevVersionCode = PreferenceManager.getDefaultSharedPreferences(this).getInt("versionCode", -1);

        final int newVersionCode = AppConfig.getVersionCode();
        if (prevVersionCode != newVersionCode) {
            SyncProvider.getInstance().removeAccount (this, SyncAccountType.NotSpecified);
        }

        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putInt ("versionCode", newVersionCode);
        // commit writes synchronously, so the new code is stored before the rest of startup runs.
        edit.commit();

        if (firstRun) {
            BackupManager.initDefaults();
        }

        ReceiverSysStart.init (this);

        Workaround34880.recoverAccount (this, true, false);

        try {
            final PackageManager pm = getPackageManager();
            // getInstallerPackageName is looked up through reflection; any failure there is only
            // logged and startup goes on.
            final Method m = PackageManager.class.getDeclaredMethod ("getInstallerPackageName", new Class[] { String.class });
            final String installer = (String) m.invoke (pm, getPackageName());
            Logger.info ("Installed via " + installer);
        } catch (Exception e) {
            Logger.error ("logInstallerPackage ", e);
        }

        // Logs the masked screen-size bits as their raw integer constant.
        Logger.info ("Screen size " + (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
    }

    /**
     * If a player is already stored under this alarm id it is stopped, so the map keeps at most
     * one player per alarm.
     */
    public final synchronized void setMediaPlayer (final Long alarmId, final MediaPlayer mp) {
        final MediaPlayer prevMp = this.mediaPlayers.put (alarmId, mp);
        if (prevMp != null)
            prevMp.stop();
    }

    /**
     * Drops the entry without stopping the player; the caller stays responsible for it.
     */
    public final synchronized void removeMediaPlayer (final Long alarmId) {
        this.mediaPlayers.remove (alarmId);
    }

    /**
     * Removes the player and stops it if one was stored; an unknown id does nothing.
     */
    public final synchronized void releaseMediaPlayer (final Long alarmId) {
        final MediaPlayer mp = this.mediaPlayers.remove (alarmId);
        if (mp != null)
            mp.stop();
    }
}
