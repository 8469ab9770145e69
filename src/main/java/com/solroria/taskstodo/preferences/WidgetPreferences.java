package com.solroria.taskstodo.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Per-widget settings: the index of the first task a list widget shows (its page).
 */
public final class WidgetPreferences {

    private WidgetPreferences() {
    }

    private static String startIndexKey(final int appWidgetId) {
        return "widgetStartIndex_" + appWidgetId;
    }

    /** The stored start index of the widget, 0 when none is stored. */
    public static int getStartIndex(final Context context, final int appWidgetId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(startIndexKey(appWidgetId), 0);
    }

    /** Stores the start index of the widget; null removes it. */
    public static void setStartIndex(final Context context, final int appWidgetId, final Integer startIndex) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (startIndex == null) {
            editor.remove(startIndexKey(appWidgetId));
        } else {
            editor.putInt(startIndexKey(appWidgetId), startIndex);
        }
        editor.commit();
    }
}
