package com.solroria.taskstodo.ui.category;

import android.content.Context;

import com.solroria.dialog.ALSDialogFragmentMessage;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.ui.common.EditorHost;

import java.text.MessageFormat;

/**
 * Asks whether the category named by the "CategoryName" argument is to be deleted; the target
 * deletes it on Yes.
 */
public class DialogFragmentDeleteCategory extends ALSDialogFragmentMessage {

    public DialogFragmentDeleteCategory() {
        putArgs("TitleTextResource", R.string.DeleteSelectedItems_Title);
        setYesNoButtons();
    }

    @Override
    protected CharSequence getMessage() {
        return MessageFormat.format(getString(R.string.EditCategory_DeleteQuestion), getArguments().getString("CategoryName"));
    }

    /**
     * Deletes the category here (its tasks lose it) and closes the editor.
     */
    public static void deleteCategory(Context context, TaskDatabase database, EditorHost host, Category category) {
        database.deleteCategory(category, TaskDatabase.SyncTarget.TasksToDo);
        host.closeEditor();
    }
}
