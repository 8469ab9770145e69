package com.solroria.taskstodo.preferences;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.solroria.taskstodo.R;

/**
 * One page of the settings headers: the screen of R.xml.preferences_main whose key is the
 * header's "screen" extra. A sync page gets its handlers, refreshed on every resume.
 */
@TargetApi(11)
public class PreferencesFragment extends PreferenceFragment {

    private PreferenceCallback syncCallback;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_main);
        final String key = getArguments() == null ? null : getArguments().getString("screen");
        final Preference page = key == null ? null : findPreference(key);
        if (page instanceof PreferenceScreen) {
            setPreferenceScreen((PreferenceScreen) page);
        }
        this.syncCallback = AbstractPreferenceActivity.createSyncCallback(getActivity(), getPreferenceScreen());
    }

    @Override
    public void onResume() {
        super.onResume();
        this.syncCallback.call(getActivity());
    }
}
