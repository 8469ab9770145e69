/*
 * Shows each task list view row in the platform's activated single-line item, so a selected row
 * stays highlighted.
 */
package com.solroria.taskstodo.ui.tasklistview;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per task list view: its name, greyed while the view is hidden.
 */
public class TaskListViewAdapter extends CursorAdapter {

    public TaskListViewAdapter(Context context) {
        // Starts without a cursor and with no flags, so it neither requeries nor observes by
        // itself; cursors come in by swapping.
        super(context, null, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_activated_1, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final TextView text = (TextView) view.findViewById(android.R.id.text1);
        text.setText(cursor.getString(cursor.getColumnIndexOrThrow("A_NAME")));
        // Any nonzero A_VISIBLE shows the name in black; zero shows it in grey.
        text.setTextColor(cursor.getInt(cursor.getColumnIndexOrThrow("A_VISIBLE")) != 0 ? Color.BLACK : Color.GRAY);
    }
}
