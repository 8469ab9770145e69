/*
 * Wraps a cursor of task list views between two fixed rows. getCount adds 2, and every
 * cursor-backed call is shifted back by one position. The two extra rows reuse the cursor row
 * layout, take their text from string resources and report the two constant ids. A click handler
 * can therefore tell the actions apart by item id alone.
 */
package com.solroria.taskstodo.ui.task;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solroria.taskstodo.R;

/**
 * Drawer rows: first "new task list view" (id 2147483636), then one row per visible task list
 * view (row = pager page + 1), last "edit task list views" (id 2147483637).
 */
public final class DrawerListAdapter extends CursorAdapter {

    /**
     * Reported by getItemId for position 0, in place of a cursor _id.
     */
    public static final long ID_NEW_TASKLISTVIEW = 2147483636L;
    public static final long ID_EDIT_TASKLISTVIEWS = 2147483637L;

    public DrawerListAdapter(Context context) {
        // Starts with no cursor; until one is set, getCount is 2 and only the two extra rows
        // appear.
        super(context, null, 0);
    }

    /** The name of the task list view at the cursor's position. */
    static String getName(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no A_NAME
        // column.
        return cursor.getString(cursor.getColumnIndexOrThrow("A_NAME"));
    }

    private boolean isExtra(int position) {
        // Uses the shifted count, so with 3 cursor rows the count is 5 and positions 0 and 4 are
        // the extras.
        return position == 0 || position == getCount() - 1;
    }

    @Override
    public int getCount() {
        return super.getCount() + 2;
    }

    @Override
    public Object getItem(int position) {
        // Extras have no cursor row and give null; position 3 maps to cursor row 2.
        return isExtra(position) ? null : super.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The extras are checked before the shift, so they never reach super with -1 or an
        // out-of-range row.
        if (position == 0) return ID_NEW_TASKLISTVIEW;
        if (position == getCount() - 1) return ID_EDIT_TASKLISTVIEWS;
        return super.getItemId(position - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Cursor rows pass the shifted position on, so CursorAdapter moves the cursor and calls
        // bindView.
        if (!isExtra(position)) return super.getView(position - 1, convertView, parent);
        // A recycled view of a cursor row can serve an extra, since both come from the same
        // newView layout; the null cursor is harmless because newView does not read it.
        final View view = convertView != null ? convertView : newView(mContext, null, parent);
        ((TextView) view.findViewById(android.R.id.text1))
                .setText(position == 0 ? R.string.NewTaskListView : R.string.Edit_TaskListViews);
        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.task_drawer_list_entry, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(getName(cursor));
    }
}
