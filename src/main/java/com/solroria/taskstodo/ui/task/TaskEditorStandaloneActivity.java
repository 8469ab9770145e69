package com.solroria.taskstodo.ui.task;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.ui.common.EditorHost;

/**
 * Shows only the task editor, for widgets set to the standalone editor: a new task (action
 * NEW_ITEM, voice input on request) or the task with the id ITEM_TO_EDIT_ID. Closing the editor
 * ends the activity.
 */
public class TaskEditorStandaloneActivity extends SherlockFragmentActivity implements EditorHost {

    private static final String ACTION_NEW_ITEM = "com.solroria.taskstodo.action.NEW_ITEM";
    /** The editor's "new" menu item. */
    private static final int MENU_NEW_ITEM = 241;

    private TaskEditorFragment editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_editor_standalone_activity);
        editor = (TaskEditorFragment) getSupportFragmentManager().findFragmentById(R.id.TaskEditor);
    }

    /**
     * The editor has its database by now; a recreated activity keeps the edited task.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            editor.showEditor(null, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (editor.isEditorVisible())
            editor.onSaveRequested();
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        final boolean newItem = ACTION_NEW_ITEM.equals(intent.getAction()) || !intent.hasExtra("ITEM_TO_EDIT_ID");
        final Long id = newItem ? null : Long.valueOf(intent.getLongExtra("ITEM_TO_EDIT_ID", -1L));
        editor.openItem(this, null, null, id, newItem && intent.getBooleanExtra("START_VOICE_RECOGNITION_EXTRA", false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_NEW_ITEM) {
            editor.onSaveRequested();
            editor.openItem(this, null, null, null, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        editor.onSaveRequested();
        finish();
    }

    @Override
    public void closeEditor() {
        finish();
    }
}
