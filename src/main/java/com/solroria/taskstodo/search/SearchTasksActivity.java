package com.solroria.taskstodo.search;

import android.app.SearchManager;
import android.content.Intent;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.BaseItem;
import com.solroria.taskstodo.ui.common.TTDMasterDetailsActivity;

/**
 * The searchable activity: receives ACTION_SEARCH and lists the tasks whose title, note or category
 * match the query (TaskListFragment with the full-text cursor). Picking a suggestion checks its task
 * in the results.
 */
public class SearchTasksActivity extends TTDMasterDetailsActivity {

    private boolean resumed;

    @Override
    protected int getLayoutResource() {
        return R.layout.search_activity;
    }

    /** The results screen creates no tasks. */
    @Override
    public Integer getTitleResource() {
        return null;
    }

    /** Nothing is shared to this screen. */
    @Override
    protected BaseItem buildTaskFromIntent(final Intent intent) {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    /**
     * The search view hands every change of its text to onNewIntent while the screen shows; the
     * results follow it at once. An intent from outside arrives paused and is searched in onResume.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        if (resumed && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            onSearchIntent(intent, intent.getStringExtra(SearchManager.QUERY));
        }
    }
}
