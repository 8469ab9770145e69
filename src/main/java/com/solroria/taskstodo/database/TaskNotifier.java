package com.solroria.taskstodo.database;

import android.content.Context;

import java.util.Date;

/**
 * Changes the state of a task: a task set to done gets its completion date, any other state
 * clears it. The caller saves the task.
 */
public final class TaskNotifier {

    private TaskNotifier() {
    }

    public static void changeState(Context context, Task task, TaskState state) {
        task.setTaskState(state.ordinal());
        if (state == TaskState.DONE) {
            if (task.getCompleted() == null)
                task.setCompleted(new Date());
        } else {
            task.setCompleted(null);
        }
    }

    public static void changeState(Context context, Task task, Integer state) {
        changeState(context, task, TaskState.fromValue(state));
    }
}
