package com.solroria.taskstodo.preferences;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.solroria.taskstodo.sync.gtasks.GTasksPreferenceHandler;
import com.solroria.taskstodo.sync.toodledo.ToodledoPreferences;

/**
 * Base of the settings activity that shows all settings in one preference tree. Once the
 * subclass has loaded its preferences, the sync screens in the tree get their handlers; every
 * resume refreshes them and runs the subclass's callback.
 */
public abstract class AbstractPreferenceActivity extends SherlockPreferenceActivity {

    private PreferenceCallback callback = null;
    private PreferenceCallback syncCallback = null;

    protected abstract PreferenceCallback createCallback();

    @Override
    protected void onResume() {
        super.onResume();

        if (this.callback == null) {
            this.callback = createCallback();
            this.syncCallback = createSyncCallback(this, getPreferenceScreen());
        }
        this.syncCallback.call(this);
        this.callback.call(this);
    }

    /**
     * Wires the Toodledo and Google Tasks rows found in the given tree; the callback refreshes
     * them.
     */
    static PreferenceCallback createSyncCallback(final Activity activity, final PreferenceScreen screen) {
        final Refreshable toodledo = screen.findPreference("toodledoSyncScreen") == null ? null
                : new ToodledoPreferences(activity, screen);
        final PreferenceHandler gTasks = screen.findPreference("gTasksSyncScreen") == null ? null
                : new GTasksPreferenceHandler(activity, screen);
        return new PreferenceCallback() {
            @Override
            public void call(Context context) {
                if (toodledo != null) {
                    toodledo.refresh(context);
                }
                if (gTasks != null) {
                    gTasks.refreshSummaries(context);
                }
            }
        };
    }
}
