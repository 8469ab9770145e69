/*
 * Shows the categories that are not deleted, sorted by name, loaded from the content provider
 * through a CursorLoader. Each row shows only the A_NAME column. Deleting the checked rows looks
 * up each id and deletes that category with the TasksToDo sync target. The result is the sum of
 * what each delete reports.
 */
package com.solroria.taskstodo.ui.category;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.taskstodo.ui.common.TTDListFragment;

/**
 * The categories that are not deleted, by name. Deleting checked rows deletes the categories;
 * their tasks lose them.
 */
public class CategoryListFragment extends TTDListFragment<Category> {

    @Override
    protected CursorAdapter createAdapter() {
        // The adapter starts with no cursor, and flags of 0 mean it does not observe the cursor
        // itself; its data comes from the loader.
        return new CursorAdapter(getActivity(), null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // The activated row layout lets a checked row show as highlighted.
                return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_activated_1, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(cursor.getColumnIndexOrThrow("A_NAME")));
            }
        };
    }

    @Override
    protected int deleteCheckedItems(long[] ids) {
        // This sums the counts that deleteCategory returns. An id whose category is no longer
        // found is skipped and adds nothing to the count.
        int n = 0;
        final TaskDatabase database = TaskDatabase.getInstance(getActivity());
        for (long id : ids) {
            final Category category = database.findCategory(id);
            if (category != null) {
                n += database.deleteCategory(category, TaskDatabase.SyncTarget.TasksToDo);
            }
        }
        return n;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows whose A_DELETED column is set are left out, and the rest are sorted by A_NAME, the
        // same column each row displays.
        return new CursorLoader(getActivity(), TasksContentProvider.CATEGORIES_URI, null, "A_DELETED is null", null, "A_NAME");
    }
}
