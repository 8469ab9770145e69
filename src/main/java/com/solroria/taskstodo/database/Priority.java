package com.solroria.taskstodo.database;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.preferences.DefaultPreferences;

/**
 * Priority of a task, highest first. The ordinal is the stored A_PRIO value.
 */
public enum Priority {
    VERY_HIGH(0xFFE53935, R.string.Priority_VeryHigh),
    HIGH(0xFFFB8C00, R.string.Priority_High),
    MEDIUM(0xFFFDD835, R.string.Priority_Medium),
    LOW(0xFF43A047, R.string.Priority_Low);

    /** ARGB colour of the priority bar. */
    public final int color;
    public final int textResId;

    Priority(int color, int textResId) {
        this.color = color;
        this.textResId = textResId;
    }

    /** An unknown value gives the lowest priority. */
    public static Priority fromInt(int value) {
        return (value < 0 || value >= values().length) ? LOW : values()[value];
    }

    /** Colour of the given stored priority; no value means the default priority. */
    public static int getColor(Integer value) {
        return fromInt(value == null ? DefaultPreferences.getDefaultPriority(null) : value).color;
    }
}
