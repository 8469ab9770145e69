package com.solroria.taskstodo.preferences;

import android.content.Context;

/**
 * Preference rows that show state kept elsewhere (e.g. a sync account) and are refreshed when
 * their screen is shown.
 */
public interface Refreshable {
    void refresh(Context context);
}
