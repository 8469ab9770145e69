package com.solroria.taskstodo.database;

import com.solroria.taskstodo.R;

/**
 * State of a task. The ordinal is the stored A_TASKSTATE value, so the order is fixed.
 */
public enum TaskState {
    TODO(R.string.Taskstate_todo, R.drawable.stop),
    STARTED(R.string.Taskstate_started, R.drawable.play),
    WAITING(R.string.Taskstate_waiting, R.drawable.pause),
    DONE(R.string.Taskstate_done, R.drawable.check);

    public final int textResId;
    public final int iconResId;

    TaskState(int textResId, int iconResId) {
        this.textResId = textResId;
        this.iconResId = iconResId;
    }

    /** The state stored as the given value; no value or an unknown one is TODO. */
    public static TaskState fromValue(Integer value) {
        return (value == null || value < 0 || value >= values().length) ? TODO : values()[value];
    }
}
