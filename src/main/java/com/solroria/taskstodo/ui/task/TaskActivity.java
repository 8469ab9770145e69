/*
 * Task screen that adds a navigation drawer, listing the visible task list views, to the
 * master-detail base activity. The drawer and the TaskListsFragment pager run the same query, so
 * drawer row i+1 stands for pager page i: a page change checks its row, and a row click selects
 * its page. Shared preferences record whether the user has closed or opened the drawer by hand.
 * That decides whether the drawer opens on a fresh start and whether restoreDrawerState closes it.
 * The options menu depends on the drawer's state and is rebuilt whenever the drawer opens or
 * closes.
 */
package com.solroria.taskstodo.ui.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBarDrawerToggle;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.BaseItem;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.taskstodo.ui.category.CategoryActivity;
import com.solroria.taskstodo.ui.common.TTDMasterDetailsActivity;
import com.solroria.taskstodo.ui.dialog.BackupRestoreListener;
import com.solroria.taskstodo.ui.tasklistview.TaskListViewActivity;
import com.solroria.util.IdUtils;
import com.solroria.util.StringUtils;

public class TaskActivity
  extends TTDMasterDetailsActivity
  implements LoaderManager.LoaderCallbacks
{
  protected DrawerLayout  drawerLayout;
  protected ListView      drawerList;
  protected ActionBarDrawerToggle drawerToggle;
  protected DrawerListAdapter drawerAdapter;
  /**
   * Drawer row of the current page, which is the page index plus one; it stays -1 until a page is
   * reported.
   */
  protected int selectedPosition = -1;

  /**
   * Makes a new default task from a share intent, whose extras must be present. The title and
   * subject become the task title, with blank parts skipped: "A" and "B" give "A / B", a blank
   * title with subject "B" gives "B", and both blank give "". The shared text becomes the note.
   */
  @Override
  protected final BaseItem buildTaskFromIntent(Intent intent)
  {
    CharSequence[] text = new CharSequence[2];
    text[0] = intent.getExtras().getCharSequence(Intent.EXTRA_TITLE);
    text[1] = intent.getExtras().getCharSequence(Intent.EXTRA_SUBJECT);

    // join the non-blank parts with " / "
    StringBuilder builder = new StringBuilder("");
    for (CharSequence part : text)
    {
      if ((part != null) && !StringUtils.isBlank(part.toString()))
      {
        if (builder.length() > 0) builder.append(" / ");
        builder.append(part);
      }
    }

    String title = builder.toString();
    CharSequence note = intent.getExtras().getCharSequence(Intent.EXTRA_TEXT);

    Task task = Task.newDefault(this);
    task.setTitle(title);
    task.setNote(IdUtils.toStringOrNull(note));
    return task;
  }

  @Override
  public void onLoadFinished(Loader loader, Object data)
  {
    // The row of the page the pager shows is checked on the new rows; before the pager reports a
    // page, the row checked before the cursor swap is re-applied.
    Cursor cursor = (Cursor)   data;
    ListView                list      = drawerList;
    int                     listIndex = selectedPosition > 0 ? selectedPosition : list.getCheckedItemPosition();

    drawerAdapter.swapCursor(cursor);

    if (listIndex > 0) 
    {
      list.setItemChecked(listIndex, true);
      list.smoothScrollToPosition(listIndex);
    }
    else if (selectedPosition > 0)
    {
      list.setItemChecked(selectedPosition, true);
      list.smoothScrollToPosition(selectedPosition); 
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // A layout without this list skips all drawer setup, which leaves drawerLayout and
    // drawerToggle null; the other methods check for that. The setup below assumes that the base
    // activity's current fragment is a TaskListsFragment.
    drawerList = (ListView) findViewById(R.id.left_drawer_list);

    if (drawerList != null) 
    {
      drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

      ((TaskListsFragment) currentFragment).setPageListener( new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
        if (position >= 0) {
          // Page i checks row i+1, but only when the list already has more than i rows. Otherwise
          // onLoadFinished applies the stored position once the rows arrive.
          selectedPosition = position + 1;
          if (drawerList.getCount() > position) {
            drawerList.setItemChecked(selectedPosition, true);
            drawerList.smoothScrollToPosition(selectedPosition);
          }
        }
      }});
      
      drawerAdapter = new DrawerListAdapter(this);
      // Loader 1 runs the same query as the fragment's pager loader; see onCreateLoader.
      getSupportLoaderManager().initLoader(1, null, this);
      drawerList.setAdapter(drawerAdapter);

      drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) 
        {
          if (currentFragment instanceof TaskListsFragment)
          {
            // ids of the adapter's extra entries
            switch ((int) id) 
            {
              case (int) DrawerListAdapter.ID_NEW_TASKLISTVIEW:
                addNewTaskListView();
                break;
                
              case (int) DrawerListAdapter.ID_EDIT_TASKLISTVIEWS:
                openTaskListViews();
                break;
                
              // Any other row is a task list view shown at page position - 1. The drawer closes
              // now, and the page switch is posted to run 200 ms later instead of inside the
              // click.
              default:
                drawerLayout.closeDrawer(drawerList);

                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                  @Override
                  public void run() {
                    ((TaskListsFragment)currentFragment).selectPage(position - 1);
                  }
                };
                handler.postDelayed(runnable, 200);
            }
          }
        }
      });

      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);

      drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

      drawerToggle = new ActionBarDrawerToggle(
          this, /* host activity */
          getSupportActionBar(), /* ActionBar object */
          drawerLayout, /* DrawerLayout object */
          R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
          R.string.OpenNavigationDrawer, /* "open drawer" description for accessibility */
          R.string.CloseNavigationDrawer /* "close drawer" description for accessibility */
      ) {
        @Override
        public void onDrawerClosed(View view) 
        {
          TaskActivity.this.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
          super.onDrawerClosed(view);

          currentFragment.onDrawerClosed();

          // Every close sets this flag, which stops the drawer from opening by itself on later
          // fresh starts.
          SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TaskActivity.this).edit();

          editor.putBoolean("taskactivity_drawer_closed_manually", true);
          editor.commit();
        }

        @Override
        public void onDrawerOpened(View view) 
        {
          TaskActivity.this.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
          super.onDrawerOpened(view);
          currentFragment.onDrawerOpened();
          // The opened flag is set only after the user has closed the drawer at least once, so the
          // automatic first opening does not count.
          if (TaskActivity.isDrawerClosedManually(TaskActivity.this))
          {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TaskActivity.this).edit();
            editor.putBoolean("taskactivity_drawer_opened_manually", true);
            editor.commit();
          }
        }
      };

      drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
      drawerLayout.setDrawerListener(drawerToggle);
      // Opens only on a fresh start without saved state, and never once the user has closed the
      // drawer.
      if ((savedInstanceState == null) && !TaskActivity.isDrawerClosedManually(this))
        drawerLayout.openDrawer(drawerList);
    }
  }

  /**
   * Reads the flag that onDrawerClosed writes; it is false until the first close.
   */
  public static boolean isDrawerClosedManually(Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("taskactivity_drawer_closed_manually", false);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) 
  {
    super.onConfigurationChanged(newConfig);
    // drawerToggle is null when the layout has no drawer list.
    if (drawerToggle != null) drawerToggle.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) 
  {
    super.onPostCreate(savedInstanceState);
    if (drawerToggle != null) drawerToggle.syncState();
  }

  @Override
  public final boolean isDrawerOpen()
  {
    // Returns false when the layout has no drawer.
    return ((drawerLayout != null) && drawerLayout.isDrawerOpen(drawerList));
  }

  @Override
  public final void restoreDrawerState()
  {
    // Closes the drawer only if the user has opened it by hand after closing it; without a drawer
    // it does nothing.
    if ((drawerLayout != null) && (drawerList != null))
    {
      if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("taskactivity_drawer_opened_manually", false))
      {
        drawerLayout.closeDrawer(drawerList);
      }
    }
  }

  @Override
  protected int getLayoutResource()
  {
    return R.layout.task_activity_dual;
  }
  
  @Override
  public Integer getTitleResource()
  {
    return R.string.TaskList_NewTask;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Items 401 and 404 appear only while the drawer is closed, and items 101 and 102 only while
    // it is open. The drawer callbacks call invalidateOptionsMenu, so the menu is rebuilt on each
    // change. The item ids must match those in onOptionsItemSelected.
    if (!isDrawerOpen())
    {
      menu.add(Menu.NONE, 401, 401, R.string.backupRestore).
        setIcon(R.drawable.ic_action_import_export).
        setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
      menu.add(Menu.NONE, 404, 404, R.string.EditCategory_EditCategories).
        setIcon(R.drawable.ic_action_collection).
        setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

      super.onCreateOptionsMenu(menu);
      return true;
    }
    else
    {
      menu.add(Menu.NONE, 101, 102, R.string.Edit_TaskListViews).
        setIcon(R.drawable.ic_action_edit).
        setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
      menu.add(Menu.NONE, 102, 102, R.string.NewTaskListView).
        setIcon(R.drawable.ic_action_new).
        setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

      return super.onCreateOptionsMenu(menu);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The toggle handles the home button first, opening or closing the drawer.
    if ((drawerToggle != null) && drawerToggle.onOptionsItemSelected(item)) return true;

    switch (item.getItemId()) 
    {
      case 102:
        addNewTaskListView();
        return true;

      case 101:
        openTaskListViews();
        return true;

      case 401:
        // Built by onCreateDialog under the same id 5.
        showDialog(5);
        return true;

      case 404:
        startActivity(new Intent(this, CategoryActivity.class));
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void addNewTaskListView()
  {
    Intent i = new Intent(this, TaskListViewActivity.class);
    // Same target as openTaskListViews, but with the NEW_ITEM action set.
    i.setAction("com.solroria.taskstodo.action.NEW_ITEM");
    startActivity(i);
  }

  private void openTaskListViews()
  {
    startActivity(new Intent(this, TaskListViewActivity.class));
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    switch (id) 
    {
      // Entry 0 is backup and entry 1 is restore; BackupRestoreListener receives the index of the
      // chosen entry.
      case 5:
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.backupRestore)
          .setItems(
              new CharSequence[] { getText(R.string.backup), getText(R.string.restore) },
              new BackupRestoreListener(this))
          .create();
        break;

        default:
          dialog = super.onCreateDialog(id);
          break;
    }

    return dialog;
  }

  /**
   * Uses the same URI, A_VISIBLE selection and A_ORDER sort as the TaskListsFragment loader.
   * Drawer rows and pager pages stay aligned only while both queries match.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    return new android.support.v4.content.CursorLoader(
        this,
        TasksContentProvider.TASKLISTVIEWS_URI, null,
        "A_VISIBLE", null,
        "A_ORDER");
  }

  @Override
  public void onLoaderReset(Loader loader)
  {
    drawerAdapter.swapCursor(null);
  }
}
