package com.solroria.taskstodo.preferences;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * Reminder settings.
 */
public final class ReminderPrefs {
    /** Preference key: time of day (millis string, as TimePreference stores it) of all-day alarms. */
    public static final String KEY_ALL_DAY_ALARM_TIME = "allDayAlarmTime";
    private static final String DEFAULT_ALL_DAY_ALARM_TIME = "949388400000"; // 2000-02-01T07:00:00 GMT

    private ReminderPrefs() {
    }

    /** The time of day for alarms of all-day tasks; never null. */
    public static Date getAllDayAlarmTime(Context context) {
        return new Date(Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_ALL_DAY_ALARM_TIME, DEFAULT_ALL_DAY_ALARM_TIME)));
    }
}
