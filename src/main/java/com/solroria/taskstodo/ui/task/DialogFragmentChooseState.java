package com.solroria.taskstodo.ui.task;

import android.widget.ListAdapter;

import com.solroria.dialog.ALSDialogFragmentSingleChoiceList;
import com.solroria.taskstodo.database.TaskState;
import com.solroria.taskstodo.ui.TaskStateGroupAdapter;

/**
 * Lists the task states in ordinal order; the one named by ARG_SELECTED_VALUE is checked. The
 * chosen position is the state's ordinal.
 */
public class DialogFragmentChooseState extends ALSDialogFragmentSingleChoiceList {

    @Override
    protected ListAdapter createAdapter() {
        return new TaskStateGroupAdapter(getActivity());
    }

    @Override
    protected String[] getValues() {
        final TaskState[] states = TaskState.values();
        final String[] values = new String[states.length];
        for (int i = 0; i < states.length; i++) {
            values[i] = states[i].name();
        }
        return values;
    }
}
