/*
 * Builds the main preferences screen for older Android versions from an XML resource and looks up
 * its two sync sub-screens. In a pro build it makes both screens selectable and enabled, both when
 * the activity is created and again on every resume. The callback it supplies to the base class
 * does nothing.
 */
package com.solroria.taskstodo.preferences;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.solroria.taskstodo.R;
import com.solroria.util.AppConfig;

public class PreferencesMainPreHoneycombActivity extends AbstractPreferenceActivity {

    private PreferenceScreen toodledoSyncScreen;
    private PreferenceScreen gtasksSyncScreen;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before the findPreference lookups, which search the hierarchy this call loads.
        addPreferencesFromResource(R.xml.preferences_main);
        
        // These keys must match the XML. In a pro build updateSyncScreens dereferences both
        // screens, so a missing key fails there with a NullPointerException.
        toodledoSyncScreen = (PreferenceScreen)getPreferenceScreen().findPreference("toodledoSyncScreen");
        gtasksSyncScreen = (PreferenceScreen)getPreferenceScreen().findPreference("gTasksSyncScreen");

		updateSyncScreens();
    }
    
    @Override
    protected final PreferenceCallback createCallback() {
    	// NoOpCallback ignores its context, so this activity contributes no behaviour through the
    	// callback.
    	return new NoOpCallback();
    }

    public static final class NoOpCallback implements PreferenceCallback {
    	public NoOpCallback() { }

		@Override
		public final void call(Context c) {
			// Nop
		}
    }

	/**
	 * Outside a pro build this changes nothing, leaving both screens as the XML declares them.
	 */
	private void updateSyncScreens() {
		if(AppConfig.isProBuild()) {
			//only if pro build
			
			toodledoSyncScreen.setSelectable(true);
			toodledoSyncScreen.setEnabled(true);

			gtasksSyncScreen.setSelectable(true);
			gtasksSyncScreen.setEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Reapplies the sync screen state each time the activity comes back to the foreground.
		updateSyncScreens();
	};
	
}
