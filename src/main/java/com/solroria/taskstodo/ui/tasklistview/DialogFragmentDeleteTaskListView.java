package com.solroria.taskstodo.ui.tasklistview;

import android.content.Context;

import com.solroria.dialog.ALSDialogFragmentMessage;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskList;
import com.solroria.taskstodo.ui.common.EditorHost;

import java.text.MessageFormat;

/**
 * Asks whether the task list view named by the "TaskListViewName" argument is to be deleted; the
 * target deletes it on Yes.
 */
public class DialogFragmentDeleteTaskListView extends ALSDialogFragmentMessage {

    public DialogFragmentDeleteTaskListView() {
        putArgs("TitleTextResource", R.string.DeleteSelectedItems_Title);
        setYesNoButtons();
    }

    @Override
    protected CharSequence getMessage() {
        return MessageFormat.format(getString(R.string.EditTaskListViews_DeleteQuestion), getArguments().getString("TaskListViewName"));
    }

    /**
     * Deletes the view and closes the editor.
     */
    public static void deleteTaskList(Context context, TaskDatabase database, EditorHost host, TaskList taskList) {
        database.deleteTaskList(taskList);
        host.closeEditor();
    }
}
