package com.solroria.taskstodo.ui.task;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * One TaskListFragment page per row of the task list view cursor. Pages are keyed by their list
 * id, so a reload keeps the pages of lists that are still there.
 */
public final class TaskListsPagerAdapter extends FragmentPagerAdapter {

    private Cursor cursor;
    private Fragment currentFragment;

    public TaskListsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public Cursor swapCursor(Cursor newCursor) {
        final Cursor old = cursor;
        cursor = newCursor;
        // A null cursor comes when the loader is reset as the fragment is destroyed: the pages
        // then go with the activity, and changing them would commit to a destroyed manager.
        if (newCursor != null) notifyDataSetChanged();
        return old;
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    /** The list id at a page, or -1 when there is no such page. */
    public int getTaskListId(int position) {
        if (cursor == null || position < 0 || !cursor.moveToPosition(position)) return -1;
        return cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
    }

    /** The page of a list id, or -1 when no page shows it. */
    public int getPositionForId(int taskListId) {
        for (int i = 0; i < getCount(); i++) {
            if (getTaskListId(i) == taskListId) return i;
        }
        return -1;
    }

    @Override
    public Fragment getItem(int position) {
        return TaskListFragment.newInstance(getTaskListId(position));
    }

    @Override
    public long getItemId(int position) {
        return getTaskListId(position);
    }

    @Override
    public int getItemPosition(Object object) {
        final Fragment fragment = (Fragment) object;
        final int position = fragment.getArguments() == null ? -1
                : getPositionForId(fragment.getArguments().getInt("tasklistId", -1));
        return position >= 0 ? position : POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (cursor == null || !cursor.moveToPosition(position)) return "";
        return DrawerListAdapter.getName(cursor);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentFragment = (Fragment) object;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
