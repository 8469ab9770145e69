package com.solroria.taskstodo.preferences;

import android.content.Context;

/**
 * Work a settings screen runs each time it is shown again.
 */
public interface PreferenceCallback {
    void call(Context context);
}
