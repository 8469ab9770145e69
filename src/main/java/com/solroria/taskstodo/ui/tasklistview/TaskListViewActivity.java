package com.solroria.taskstodo.ui.tasklistview;

import android.content.Intent;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.BaseItem;
import com.solroria.taskstodo.ui.common.TTDMasterDetailsActivity;

/**
 * The task list views and their editor. Started with the NEW_ITEM action it opens a new view.
 */
public class TaskListViewActivity extends TTDMasterDetailsActivity {

    @Override
    protected int getLayoutResource() {
        return R.layout.tasklistview_activity;
    }

    @Override
    public Integer getTitleResource() {
        return R.string.NewTaskListView;
    }

    /** Nothing is shared into this screen. */
    @Override
    protected BaseItem buildTaskFromIntent(Intent intent) {
        return null;
    }
}
