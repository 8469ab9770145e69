package com.solroria.taskstodo.preferences;

import android.content.Context;

/**
 * Preference rows whose summaries show state kept elsewhere and are refreshed when their screen
 * is shown.
 */
public interface PreferenceHandler {
    void refreshSummaries(Context context);
}
