/*
 * Shows one task list as a paged list fragment and lets the user sort, filter, search and edit its
 * tasks in bulk. A loader built from the list id in the fragment arguments and the current search
 * query feeds the cursor adapter, which the header and the search banner observe. The sort,
 * category and filter dialogs open with the list's current settings. Their answers return through
 * onDialogResult, which writes them to the TaskList record and restarts the loader. In action
 * mode, the checked row ids drive bulk changes: each handler re-reads every checked task from
 * TaskDatabase, changes it and writes it back, while sharing builds text messages in chunks.
 */
package com.solroria.taskstodo.ui.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.solroria.dialog.ALSDialogFragment;
import com.solroria.dialog.ALSDialogFragmentMessage;
import com.solroria.errorreport.CrashReporter;
import com.solroria.taskstodo.ChangeNotifier;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.alarm.TaskAlarm;
import com.solroria.taskstodo.backup.TextFormatter;
import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.Task;
import com.solroria.taskstodo.database.TaskCursor;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskList;
import com.solroria.taskstodo.database.TaskNotifier;
import com.solroria.taskstodo.database.TaskState;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.taskstodo.ui.AlarmButton;
import com.solroria.taskstodo.ui.CategoryAdapter;
import com.solroria.taskstodo.ui.common.EditorHost;
import com.solroria.taskstodo.ui.common.TTDListFragment;
import com.solroria.taskstodo.ui.dialog.datetime.DateTimePicker;
import com.solroria.util.Joiner;
import com.solroria.util.Logger;
import com.solroria.util.ScreenUtils;
import com.solroria.util.StringUtils;
import com.solroria.util.TimeUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the share provider's listener, so picking a share target in action mode calls
 * onShareTargetSelected.
 */
public class TaskListFragment extends TTDListFragment<Task> implements ShareActionProvider.OnShareTargetSelectedListener {
  /**
   * Each DLG id is both an options-menu item id and the request code under which a dialog reports
   * back to onDialogResult.
   */
  private static final int DLG_DELETE_COMPLETED = 403;
  private static final int DLG_SORT_BY = 701;
  private static final int DLG_SELECT_CATEGORIES = 702;
  private static final int DLG_FILTER_BY = 703;

  /**
   * Each context id also serves as the item's order in its menu; every fixed id is below 0x8000,
   * so the CATEGORYOFFSET bit test in onContextItemSelected never mistakes one for a category
   * item.
   */
  private static final int CTX_CHANGESTATUS = 604;
  private static final int CTX_CHANGESTATUS_TODO = 605;
  private static final int CTX_CHANGESTATUS_STARTED = 606;
  private static final int CTX_CHANGESTATUS_WAITING = 607;
  private static final int CTX_CHANGESTATUS_DONE = 608;

  /**
   * TODAY, TOMORROW, IN2DAYS and IN1WEEK set a due date counted from today; the LATER ids shift
   * each task's existing due date instead.
   */
  private static final int CTX_CHANGEDUEDATE = 610;
  private static final int CTX_CHANGEDUEDATE_TODAY = 611;
  private static final int CTX_CHANGEDUEDATE_TOMORROW = 612;
  private static final int CTX_CHANGEDUEDATE_IN2DAYS = 613;
  private static final int CTX_CHANGEDUEDATE_IN1WEEK = 614;
  private static final int CTX_CHANGEDUEDATE_LATER1DAY = 620;
  private static final int CTX_CHANGEDUEDATE_LATER2DAYS = 621;
  private static final int CTX_CHANGEDUEDATE_LATER3DAYS = 622;
  private static final int CTX_CHANGEDUEDATE_LATER4DAYS = 623;
  private static final int CTX_CHANGEDUEDATE_LATER5DAYS = 624;
  private static final int CTX_CHANGEDUEDATE_LATER6DAYS = 625;
  private static final int CTX_CHANGEDUEDATE_LATER1WEEK = 630;
  private static final int CTX_CHANGEDUEDATE_LATER1MONTH = 631;
  private static final int CTX_CHANGEDUEDATE_SELECTDATE = 640;

  private static final int CTX_CHANGECATEGORY = 650;
  private static final int CTX_SHARE = 660;
  private static final int CTX_MARKDONENOW = 901;

  // Category menu ids are the category id combined with this flag
  private static final int CATEGORYOFFSET = 0x8000;
  // Stands in for the id of "no category"
  private static final int NO_CATEGORY = 0x4000;

  /**
   * Maximum number of tasks per shared message; onShareTargetSelected splits larger selections
   * into several messages.
   */
  private final int PAGESIZE = 50;

  /**
   * Header that gets adapter counts through a data-set observer and is suppressed while search
   * results are shown.
   */
  private TaskListHeader _taskListHeader;
  /** False while the pager holding this page is hidden. */
  private boolean _active = true;

  /**
   * Row holding the sort, category and filter buttons; it is hidden while a search query is
   * active.
   */
  private LinearLayout _taskListButtons;
  private View _sortButton;
  private View _categoryButton;
  private View _filterButton;

  private View _resetFiltersButton;
  private TextView _searchText;
  private LinearLayout _searchLayout;

  /**
   * The query and list id are read when the loader is built, so reloadTasks must restart the
   * loader for new settings or a new query to take effect.
   */
  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    return new TaskListLoader(getActivity(), getQuery(), getTaskListId());
  }

  public final void setActive(boolean active) {
    _active = active;
  }

  /**
   * True for the shown page only: the pager marks its current page with the user-visible hint.
   */
  public final boolean isTaskListVisible() {
    return _active && getUserVisibleHint();
  }

  public final boolean isSearchActive() {
    return !StringUtils.isEmpty(getQuery());
  }

  /**
   * Every TaskList lookup and update in this fragment goes through this id; it is -1 when the
   * fragment was created without arguments.
   */
  private int getTaskListId() {
    Bundle b = getArguments();
    return (b != null) ? b.getInt("tasklistId") : -1;
  }

  public static TaskListFragment newInstance(int taskListId) {
    TaskListFragment f = new TaskListFragment();

    Bundle args = new Bundle();
    args.putInt("tasklistId", taskListId);
    f.setArguments(args);

    return f;
  }

  /**
   * Each button is looked up with a null check because a layout may leave it out; category, filter
   * and reset are hidden for predefined lists, while sort stays visible.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View llFragment = inflater.inflate(R.layout.task_list_fragment, null);

    _searchLayout = (LinearLayout)llFragment.findViewById(R.id.search);
    _searchText = (TextView)llFragment.findViewById(R.id.searchText);

    _taskListButtons = (LinearLayout)llFragment.findViewById(R.id.TaskListButtons);
    _sortButton = llFragment.findViewById(R.id.SortButton);
    _categoryButton = llFragment.findViewById(R.id.CategoryButton);
    _filterButton = llFragment.findViewById(R.id.FilterButton);

    _resetFiltersButton = llFragment.findViewById(R.id.resetFiltersButton);

    if (_sortButton != null) _sortButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showSortDialog();
      }
    });

    if (_categoryButton != null) {
      _categoryButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showCategoryDialog();
        }
      });
      _categoryButton.setVisibility(TaskList.isPredefined(getTaskListId()) ? View.GONE : View.VISIBLE);
    }

    if (_filterButton != null) {
      _filterButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showFilterDialog();
        }
      });
      _filterButton.setVisibility(TaskList.isPredefined(getTaskListId()) ? View.GONE : View.VISIBLE);
    }

    if (_resetFiltersButton != null) {
      _resetFiltersButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          resetFilters();
        }
      });

      _resetFiltersButton.setVisibility(TaskList.isPredefined(getTaskListId()) ? View.GONE : View.VISIBLE);
    }

    _taskListHeader = (TaskListHeader)llFragment.findViewById(R.id.taskListHeader);

    // The inflated layout is wrapped so that any visibility change of the page also calls
    // refreshState.
    FrameLayout fragmentFrame = new FrameLayout(getActivity()) {
      @Override
      protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        refreshState();
      }
    };
    fragmentFrame.addView(llFragment);

    return fragmentFrame;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Pending crash reports are sent first; any Throwable raised during setup is saved through
    // CrashReporter instead of being thrown.
    try {
      CrashReporter.sendReport(getActivity());
      super.onActivityCreated(savedInstanceState);

      final CursorAdapter adapter = getCursorAdapter();

      // Two observers share the adapter: one keeps the header counts current, and the other
      // redraws the search banner so its result count follows each reload.
      DataSetObserver obs = _taskListHeader.createDataSetObserver(adapter);
      adapter.registerDataSetObserver(obs);
      adapter.registerDataSetObserver(new DataSetObserver() {
        @Override
        public void onChanged() {
          showSearchResults(getQuery());
        }
        @Override
        public void onInvalidated() {
          showSearchResults(getQuery());
        }
      });

      // State is restored only after the observers are registered, so a restored query also
      // updates the banner.
      restoreState(savedInstanceState);
    } catch (Throwable t) {
      CrashReporter.saveReport(getActivity(), t);
    }
  }

  @Override
  protected final CursorAdapter createAdapter() {
    return new TaskListAdapter(getActivity());
  }

  @Override
  public void onResume() {
    super.onResume();
    // Counts are refreshed from the current cursor, then the loader restarts so that list changes
    // made elsewhere are picked up.
    _taskListHeader.updateCounts(getCursorAdapter());

    reloadTasks();
  }

  @Override
  public final void onSearchIntent(Intent intent, String searchQuery) {
    super.onSearchIntent(intent, searchQuery);
    showSearchResults(searchQuery);
  }

  /**
   * An empty or null query restores the normal header and buttons. Otherwise the search_results
   * pattern is filled with the adapter count as {0} and the query as {1}; with 3 rows and "milk",
   * the pattern gets 3 and "milk".
   */
  protected final void showSearchResults(String searchQuery) {

    if (StringUtils.isEmpty(searchQuery)) {
      _searchLayout.setVisibility(View.GONE);
      _taskListHeader.setSuppressed(false);
      _taskListButtons.setVisibility(View.VISIBLE);
    } else {
      _searchText.setText(MessageFormat.format(getActivity().getString(R.string.search_results), getCursorAdapter().getCount(), searchQuery));
      _searchLayout.setVisibility(View.VISIBLE);
      _taskListHeader.setSuppressed(true);
      _taskListButtons.setVisibility(View.GONE);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    // Only the page that is shown, and only when no search is active, adds the delete-completed
    // action, so pages hidden in the pager do not add duplicate items.
    if (isTaskListVisible() && !isSearchActive() && menu != null) {
      menu.add(400, DLG_DELETE_COMPLETED, DLG_DELETE_COMPLETED, R.string.DeleteCompletedTasks)
          .setIcon(R.drawable.ic_action_discard).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean res = true;

    switch (item.getItemId()) {
      case DLG_DELETE_COMPLETED:
        // This step only asks for confirmation; the deletion runs when the dialog answers through
        // onDialogResult with request code DLG_DELETE_COMPLETED.
        ALSDialogFragmentMessage dlgMsg = new ALSDialogFragmentMessage();
        dlgMsg.putArgs("TitleTextResource", R.string.DeleteCompletedTasks,
                "MessageResource", R.string.DeleteCompletedTasks_Question);

        dlgMsg.setYesNoButtons();
        dlgMsg.setTargetFragment(this, DLG_DELETE_COMPLETED);
        dlgMsg.showForTarget();
        break;
      default:
        res = super.onOptionsItemSelected(item);
    }
    return res;
  }

  /** Reset filters: the view shows all tasks of all categories again. */
  protected final void resetFilters() {
    // All three show-all flags are set on the stored list; the reload runs even when no list with
    // this id is found.
    TaskDatabase db = TaskDatabase.getInstance(getActivity());
    TaskList tl = db.findTaskList(Long.valueOf(getTaskListId()));
    if (tl != null) {
      tl.setShowAllTasks(true);
      tl.setCategoryShowAll(true);
      tl.setShowWithoutCategory(true);
      db.updateTaskList(getActivity(), tl);
    }
    reloadTasks();
  }

  protected final void showFilterDialog() {

    // The dialog is seeded from the stored filter values of this list; its answer comes back to
    // onDialogResult as DLG_FILTER_BY.
    int tasklistId = getTaskListId();
    DialogFragmentTaskListFilter dlgFragment = new DialogFragmentTaskListFilter();

    dlgFragment.putArgs("showAllTasks", TaskList.isShowAllTasks(tasklistId),
        "dueDate_None", TaskList.isDueNone(tasklistId),
        "dueDate_Overdue", TaskList.isDueOverdue(tasklistId),
        "dueDate_Due", TaskList.isDueDue(tasklistId),
        "dueDate_Future_Show", TaskList.isDueFutureShow(tasklistId),
        "dueDate_Future_All", TaskList.isDueFutureAll(tasklistId),
        "dueDate_Future_Count", TaskList.getFutureDueCount(tasklistId),
        "dueDate_Future_Unit", TaskList.getFutureDueUnit(tasklistId),
        "taskState_NotStarted", TaskList.isNotStarted(tasklistId),
        "taskState_Started", TaskList.isStarted(tasklistId),
        "taskState_Waiting", TaskList.isWaiting(tasklistId),
        "taskState_Done", TaskList.isDoneFilter(tasklistId));

    dlgFragment.setTargetFragment(this, DLG_FILTER_BY);
    dlgFragment.show(getFragmentManager(), "filter");

  }

  protected final void showCategoryDialog() {

    // The dialog is seeded with the current category selection; its answer comes back to
    // onDialogResult as DLG_SELECT_CATEGORIES.
    int tasklistId = getTaskListId();
    DialogFragmentTaskListSelectCategories dlgFragment = new DialogFragmentTaskListSelectCategories();
    dlgFragment.putArgs("showAllCategories", TaskList.isCategoryShowAll(tasklistId),
        "showTasksWithoutCategory", TaskList.isShowWithoutCategory(tasklistId),
        "displayedCategories", TaskList.getDisplayedCategories(tasklistId));

    dlgFragment.setTargetFragment(this, DLG_SELECT_CATEGORIES);
    dlgFragment.show(getFragmentManager(), "selectCategories");
  }

  protected final void showSortDialog() {

    // The dialog is seeded with the three current sort criteria; its answer comes back to
    // onDialogResult as DLG_SORT_BY.
    int tasklistId = getTaskListId();
    DialogFragmentTaskListSort dlgFragment = new DialogFragmentTaskListSort();
    dlgFragment.putArgs("sortCriteria1", TaskList.getSortCriteria1(tasklistId),
        "sortCriteria2", TaskList.getSortCriteria2(tasklistId),
        "sortCriteria3", TaskList.getSortCriteria3(tasklistId));

    dlgFragment.setTargetFragment(this, DLG_SORT_BY);
    dlgFragment.show(getFragmentManager(), "sortBy");
  }

  @Override
  public final void onDialogResult(ALSDialogFragment dialog, int requestCode) {
    Context context = getActivity();
    TaskDatabase db;
    TaskList tl;
    // Once the fragment is detached there is no context to reach the database, so the result goes
    // straight to the base class.
    if (context == null) {super.onDialogResult(dialog, requestCode); return;}

    switch (requestCode) {

      case DLG_DELETE_COMPLETED:
        dialog.dismiss();

        db = TaskDatabase.getInstance(context);
        // An open editor is closed before completed tasks are removed. The toast appears only when
        // at least one task was deleted, and this case does not call the base class.
        if (context instanceof EditorHost) ((EditorHost)context).closeEditor();
        int tasksDeleted = db.deleteDoneTasks(TaskDatabase.SyncTarget.TasksToDo);
        if (tasksDeleted > 0) {
          Toast.makeText(context, MessageFormat.format(context.getString(R.string.DeleteCompletedTasks_Deleted), tasksDeleted), Toast.LENGTH_SHORT).show();
        }

        break;

      case DLG_SORT_BY:
        // Dialog values are saved only when the dialog has the expected type and the list record
        // exists; only then is the list reloaded. The base class is called in every case.
        if ((dialog instanceof DialogFragmentTaskListSort)) {
          DialogFragmentTaskListSort sortDialog = (DialogFragmentTaskListSort)dialog;
          db = TaskDatabase.getInstance(context);
          tl = db.findTaskList(Long.valueOf(getTaskListId()));
          if (tl != null) {
            tl.setSortCriteria1(sortDialog.getSortCriteria1());
            tl.setSortCriteria2(sortDialog.getSortCriteria2());
            tl.setSortCriteria3(sortDialog.getSortCriteria3());
            db.updateTaskList(context, tl);
            reloadTasks();
          }
        }
        super.onDialogResult(dialog, requestCode);
        break;

      case DLG_SELECT_CATEGORIES:
        if ((dialog instanceof DialogFragmentTaskListSelectCategories)) {
          DialogFragmentTaskListSelectCategories filterDialog = (DialogFragmentTaskListSelectCategories)dialog;
          db = TaskDatabase.getInstance(context);
          tl = db.findTaskList(Long.valueOf(getTaskListId()));
          if (tl != null) {
            tl.setCategoryShowAll(filterDialog.isShowAllCategories());
            tl.setShowWithoutCategory(filterDialog.isShowTasksWithoutCategory());
            tl.setDisplayedCategories(filterDialog.getDisplayedCategories());
            db.updateTaskList(context, tl);
            reloadTasks();
          }
        }
        super.onDialogResult(dialog, requestCode);
        break;

      case DLG_FILTER_BY:
        if ((dialog instanceof DialogFragmentTaskListFilter)) {
          DialogFragmentTaskListFilter filterDialog = (DialogFragmentTaskListFilter)dialog;
          db = TaskDatabase.getInstance(context);
          tl = db.findTaskList(Long.valueOf(getTaskListId()));
          if (tl != null) {
            tl.setShowAllTasks(filterDialog.isShowAllTasks());
            tl.setDueNone(filterDialog.isDueNone());
            tl.setDueOverdue(filterDialog.isDueOverdue());
            tl.setDueDue(filterDialog.isDueDue());
            tl.setDueFutureShow(filterDialog.isDueFutureShow());
            tl.setDueFutureAll(filterDialog.isDueFutureAll());
            tl.setFutureDueCount(filterDialog.getFutureDueCount());
            tl.setFutureDueUnit(filterDialog.getFutureDueUnit());
            tl.setNotStarted(filterDialog.isNotStarted());
            tl.setStarted(filterDialog.isStarted());
            tl.setWaiting(filterDialog.isWaiting());
            tl.setDoneFilter(filterDialog.isDone());

            db.updateTaskList(context, tl);
            reloadTasks();
          }
        }
        super.onDialogResult(dialog, requestCode);
        break;

      default:
        super.onDialogResult(dialog, requestCode);
        break;
    }
  }

  @Override
  public final void onCreateActionMenu(ActionMode mode, Menu menu) {
    super.onCreateActionMenu(mode, menu);

    // On small screens the action items also show their text
    final int displayMode = (ScreenUtils.isLargeLayout(getActivity()) ||
        ScreenUtils.isXLargeLayout(getActivity())
        || (ScreenUtils.isLandscape(getActivity()) && ScreenUtils.isNormalLayout(getActivity()))
    ) ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_WITH_TEXT;

    {
      // Each submenu item is given its own id as its order. The parent item is only a container,
      // and onContextItemSelected just reports it as handled.
      SubMenu submenu = menu.addSubMenu(Menu.NONE, CTX_CHANGESTATUS, CTX_CHANGESTATUS, R.string.ChangeStatus)
          .setIcon(R.drawable.check);
      submenu.getItem().setShowAsAction(displayMode | MenuItem.SHOW_AS_ACTION_ALWAYS);

      submenu.add(Menu.NONE, CTX_CHANGESTATUS_TODO, CTX_CHANGESTATUS_TODO, R.string.Taskstate_todo)
          .setIcon(R.drawable.stop);
      submenu.add(Menu.NONE, CTX_CHANGESTATUS_STARTED, CTX_CHANGESTATUS_STARTED, R.string.Taskstate_started)
          .setIcon(R.drawable.play);
      submenu.add(Menu.NONE, CTX_CHANGESTATUS_WAITING, CTX_CHANGESTATUS_WAITING, R.string.Taskstate_waiting)
          .setIcon(R.drawable.pause);
      submenu.add(Menu.NONE, CTX_CHANGESTATUS_DONE, CTX_CHANGESTATUS_DONE, R.string.Taskstate_done)
          .setIcon(R.drawable.check);
    }

    {
      // Today and tomorrow set the date counted from the current day; the Later items move each
      // task's own due date; Select date opens a picker whose result arrives in onActivityResult.
      SubMenu submenu = menu.addSubMenu(Menu.NONE, CTX_CHANGEDUEDATE, CTX_CHANGEDUEDATE, R.string.ChangeDueDate)
          .setIcon(R.drawable.ic_action_calendar_day);
      submenu.getItem().setShowAsAction(displayMode | MenuItem.SHOW_AS_ACTION_ALWAYS);

      submenu.add(Menu.NONE, CTX_CHANGEDUEDATE_TODAY, CTX_CHANGEDUEDATE_TODAY, R.string.today);
      submenu.add(Menu.NONE, CTX_CHANGEDUEDATE_TOMORROW, CTX_CHANGEDUEDATE_TOMORROW, R.string.tomorrow);

      submenu.add(Menu.NONE, CTX_CHANGEDUEDATE_LATER1DAY, CTX_CHANGEDUEDATE_LATER1DAY, R.string.Later1Day);
      submenu.add(Menu.NONE, CTX_CHANGEDUEDATE_LATER2DAYS, CTX_CHANGEDUEDATE_LATER2DAYS, R.string.Later2Days);

      submenu.add(Menu.NONE, CTX_CHANGEDUEDATE_LATER1WEEK, CTX_CHANGEDUEDATE_LATER1WEEK, R.string.Later1Week);
      submenu.add(Menu.NONE, CTX_CHANGEDUEDATE_LATER1MONTH, CTX_CHANGEDUEDATE_LATER1MONTH, R.string.Later1Month);

      submenu.add(Menu.NONE, CTX_CHANGEDUEDATE_SELECTDATE, CTX_CHANGEDUEDATE_SELECTDATE, R.string.SelectDate);
    }

    {
      SubMenu submenu = menu.addSubMenu(Menu.NONE, CTX_CHANGECATEGORY, CTX_CHANGECATEGORY, R.string.ChangeCategory)
          .setIcon(R.drawable.ic_action_collection);
      submenu.getItem().setShowAsAction(displayMode | MenuItem.SHOW_AS_ACTION_ALWAYS);

      // Each category item id is the category id ORed with CATEGORYOFFSET, and a null id maps to
      // NO_CATEGORY first. For example, category 5 becomes 0x8005 and the no-category entry
      // becomes 0xC000; the loop index sets the order.
      Category cat[] = CategoryAdapter.loadCategories(getActivity(), true);
      for (int i = 0; i < cat.length; i++) {
        submenu.add(Menu.NONE, (int) ((cat[i].getId() == null ? NO_CATEGORY : cat[i].getId()) | CATEGORYOFFSET), i, cat[i].getName());
      }
    }

    // ShareActionProvider
    //
    // Zunächst das Intent definieren (gleich wie in onShareTargetSelected)
    final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    // The provider gets a plain-text send intent with no extras; the text is added per chunk in
    // shareTasksChunk.
    intent.setType("text/plain");

    // Share-Button
    ShareActionProvider shareActionProvider = new ShareActionProvider(getActivity());
    shareActionProvider.setShareIntent(intent);
    shareActionProvider.setOnShareTargetSelectedListener(this);

    menu.add(Menu.NONE, CTX_SHARE, CTX_SHARE, R.string.share)
        .setIcon(R.drawable.ic_action_share)
        .setShowAsActionFlags(displayMode | MenuItem.SHOW_AS_ACTION_IF_ROOM)
        .setActionProvider(shareActionProvider);

    // Marks all checked tasks done at the current time; it is handled under CTX_MARKDONENOW.
    menu.add(Menu.NONE, CTX_MARKDONENOW, CTX_MARKDONENOW, R.string.MarkDoneNow)
        .setIcon(R.drawable.check)
        .setShowAsActionFlags(displayMode | MenuItem.SHOW_AS_ACTION_IF_ROOM);
  }

  @Override
  public final boolean onContextItemSelected(ActionMode mode, MenuItem menuItem) {
    boolean res = true;
    int ctxItemId = menuItem.getItemId();

    // Any id with the 0x8000 bit set is a category item. The combined NO_CATEGORY id, or an id
    // that matches no loaded category, leaves cat null, so the checked tasks lose their category.
    if ((ctxItemId & CATEGORYOFFSET) != 0) {
      Category cat = null;
      if (ctxItemId != (CATEGORYOFFSET | NO_CATEGORY)) {
        Category categories[] = CategoryAdapter.loadCategories(getActivity(), false);
        // A match is found by rebuilding each category's menu id exactly as onCreateActionMenu
        // does and comparing it with the chosen item id.
        for (int i = 0, max = categories.length; i < max; i++) if (ctxItemId == (int) ((categories[i].getId() == null ? NO_CATEGORY : categories[i].getId()) | CATEGORYOFFSET)) {cat = categories[i]; break;}
      }
      long taskids[] = getListView().getCheckedItemIds();
      Context context = getActivity();
      TaskDatabase db = TaskDatabase.getInstance(getActivity());

      for (long id : taskids) {
        Task task = db.findTask(id);
        task.setCategory(cat);
        db.updateTask(context, task);
      }
      finishActionMode();
    } else {

      switch (ctxItemId) {
        // Choosing a parent submenu item only opens the submenu; returning true marks it as
        // handled without changing any task.
        case CTX_CHANGESTATUS: {
          break;
        }
        case CTX_CHANGESTATUS_TODO: {
          setTaskState(TaskState.TODO);
          finishActionMode();
          break;
        }
        case CTX_CHANGESTATUS_STARTED: {
          setTaskState(TaskState.STARTED);
          finishActionMode();
          break;
        }
        case CTX_CHANGESTATUS_WAITING: {
          setTaskState(TaskState.WAITING);
          finishActionMode();
          break;
        }
        case CTX_CHANGESTATUS_DONE: {
          setTaskState(TaskState.DONE);
          finishActionMode();
          break;
        }

        case CTX_CHANGEDUEDATE: {
          break;
        }
        case CTX_CHANGEDUEDATE_TODAY: {
          setDueDateInDays(0);
          finishActionMode();
          break;
        }
        case CTX_CHANGEDUEDATE_TOMORROW: {
          setDueDateInDays(1);
          finishActionMode();
          break;
        }
        case CTX_CHANGEDUEDATE_IN2DAYS: {
          setDueDateInDays(2);
          finishActionMode();
          break;
        }
        case CTX_CHANGEDUEDATE_IN1WEEK: {
          setDueDateInDays(7);
          finishActionMode();
          break;
        }

        case CTX_CHANGEDUEDATE_LATER1DAY: {
          shiftDueDate(1, 0, 0);
          finishActionMode();
          break;
        }
        case CTX_CHANGEDUEDATE_LATER2DAYS: {
          shiftDueDate(2, 0, 0);
          finishActionMode();
          break;
        }
        case CTX_CHANGEDUEDATE_LATER3DAYS: {
          shiftDueDate(3, 0, 0);
          finishActionMode();
          break;
        }
        case CTX_CHANGEDUEDATE_LATER4DAYS: {
          shiftDueDate(4, 0, 0);
          finishActionMode();
          break;
        }
        case CTX_CHANGEDUEDATE_LATER5DAYS: {
          shiftDueDate(5, 0, 0);
          finishActionMode();
          break;
        }
        case CTX_CHANGEDUEDATE_LATER6DAYS: {
          shiftDueDate(6, 0, 0);
          finishActionMode();
          break;
        }

        case CTX_CHANGEDUEDATE_LATER1WEEK: {
          shiftDueDate(0, 1, 0);
          finishActionMode();
          break;
        }
        case CTX_CHANGEDUEDATE_LATER1MONTH: {
          shiftDueDate(0, 0, 1);
          finishActionMode();
          break;
        }
        case CTX_CHANGEDUEDATE_SELECTDATE: {
          // The picker opens at the current time; the chosen date is applied to the checked tasks
          // in onActivityResult.
          DateTimePicker.startDatePicker(getActivity(), this, TimeUtils.now());
          break;
        }

        case CTX_SHARE: {
          final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
          intent.setType("text/plain");

          // The share item is handled like a target chosen from the provider, with a null source.
          onShareTargetSelected(null, intent);

          break;
        }

        case CTX_MARKDONENOW: {
          long taskids[] = getListView().getCheckedItemIds();
          TaskDatabase db = TaskDatabase.getInstance(getActivity());

          for (long id : taskids) {
            Task task = db.findTask(id);
            // The completion time is set first, then applyCompletion and updateAfterCompletion run
            // in that order before each task is saved.
            task.setCompleted(new Date());
            task.applyCompletion();
            task.updateAfterCompletion();

            db.updateTask(getActivity(), task);
          }
          finishActionMode();
          break;
        }
        default:
          res = super.onContextItemSelected(mode, menuItem);
          break;
      }
    }
    return res;
  }

  /**
   * The state change goes through TaskNotifier.changeState for each checked task, and the task is
   * then saved.
   */
  private void setTaskState(TaskState state) {
    long taskids[] = getListView().getCheckedItemIds();
    Context context = getActivity();
    TaskDatabase db = TaskDatabase.getInstance(getActivity());

    for (long id : taskids) {
      Task task = db.findTask(id);
      TaskNotifier.changeState(context, task, state);
      db.updateTask(context, task);
    }
  }

  @Override
  public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
    long taskids[] = getListView().getCheckedItemIds();
    // The chunk count rounds up. For example, 120 ids give 2 full chunks plus 1 for the 20 left
    // over, so 3 chunks.
    int chunks = (taskids.length / PAGESIZE) + ((taskids.length % PAGESIZE) > 0 ? 1 : 0);
    Context context = getActivity();
    TaskDatabase db = TaskDatabase.getInstance(getActivity());
    // The category join is added only when the list has active criteria. The rows come back in the
    // order built by TaskList.buildOrderClause for this list.
    Cursor taskCursor = TaskDatabase.rawQuery("SELECT T_TASK.* FROM T_TASK" +
        ((TaskList.hasActiveCriteria(context, getTaskListId())) ? " LEFT JOIN T_CATEGORY AS cat ON A_CATEGORY = cat._id" : "") +
        " WHERE T_TASK._id in (" + Joiner.join(", ", taskids)  + ") " + TaskList.buildOrderClause(context, getTaskListId()), new String[0]);
    TaskCursor tc = new TaskCursor(db, taskCursor);
    try {

      List<String> exportList = new ArrayList<>(PAGESIZE);

      for (int pos = 0; pos < taskids.length; pos++) {
        // Tasks are read by cursor position. A missing row is skipped, but its position still
        // counts toward the chunk boundaries.
        Task task = tc.readTaskAt(pos);
        if (task == null) continue;

        List<String> exportListSub = new ArrayList<>();
        CharSequence dueDate = TextFormatter.formatDueDate(context, task.getDue(), task.isDueAllDay());
        // The label gets 80 columns minus the due-date text. With a 16-character date, the label
        // is limited to 64 so the line fits 80 characters.
        String taskText = TextFormatter.formatTaskLabel(task, 80 - dueDate.length()) + dueDate;
        exportListSub.add(taskText);

        String details =
            TextFormatter.padResource(context, R.string.EditTask_Priority) + ":  " + context.getString(task.getPriorityLevel().textResId) + "\n" +
                TextFormatter.padResource(context, R.string.EditTask_TaskState) + ":  " + context.getString(task.getState().textResId) + "\n" +
                TextFormatter.padResource(context, R.string.EditTask_Repetition) + ":  " + Task.getRepetitionText(context, task) + "\n" +
                TextFormatter.padResource(context, R.string.EditTask_Alarm) + ":  " + AlarmButton.formatAlarmText(context, task.getDue(), task.isDueAllDay(), TaskAlarm.parseFrom(task).minutesBefore).replaceAll("\\n|\\r", " ");
        // Line breaks in the alarm text were replaced by spaces so that each detail stays on one
        // line.
        exportListSub.add(("\n" + details));

        String dates = TextFormatter.padResource(context, R.string.EditTask_Completed) + ":  " + (task.getCompleted() == null ? context.getText(R.string.EditTask_UnCompleted) : TextFormatter.formatDateTime(context, task.getCompleted(), Boolean.FALSE)) + "\n" +
            TextFormatter.padResource(context, R.string.EditTask_Changed) + ":  " + TextFormatter.formatDateTime(context, task.getChanged(), Boolean.FALSE) + "\n" +
            TextFormatter.padResource(context, R.string.EditTask_Created) + ":  " + TextFormatter.formatDateTime(context, task.getCreated(), Boolean.FALSE);
        exportListSub.add(("\n" + dates));

        String description = task.getNote();
        description = TextFormatter.indentLines(description);

        if (!StringUtils.isEmpty(description)) { exportListSub.add(("\n" + description)); }

        exportList.add(Joiner.join(exportListSub, "\n"));

        // A chunk is sent after every PAGESIZE positions. With 120 ids, chunk 0 is sent at pos 49
        // and chunk 1 at pos 99.
        if (((pos + 1) % PAGESIZE) == 0) {
          shareTasksChunk(context, taskids.length, pos / PAGESIZE, exportList, intent);
          exportList.clear();
        }
      }
      // The remaining tasks form the last chunk, numbered chunks - 1. In the 120-id example, chunk
      // 2 holds 20 tasks.
      if (!exportList.isEmpty()) {
        shareTasksChunk(context, taskids.length, chunks - 1, exportList, intent);
      }

    } finally {
      // The cursor is closed even if formatting a task throws.
      tc.close();
    }

    finishActionMode();
    return true;
  }

  private void shareTasksChunk(Context context, int overAllLength, int chunkIndex, List<String> exportList, Intent intent) {
    // Tasks in one message are separated by a line of 80 underscores.
    String text = Joiner.join(exportList, "\n" + StringUtils.repeat("_", "", 80) + "\n");

    // The subject shows the 1-based range of the chunk. For chunk 2 of 120 tasks, this gives
    // 2*50+1 = 101 and min(120, 150) = 120, so "(101 - 120 / 120)".
    String subject = context.getString(R.string.app_name) + " - " + TextFormatter.formatDateTime(context, new Date(), Boolean.FALSE) + " "
                     + "(" + ((chunkIndex * PAGESIZE) + 1) + " - " + Math.min(overAllLength, (chunkIndex + 1) * PAGESIZE) + " / " + overAllLength + ") ";

    // Each chunk gets a copy of the template intent, so the subject and text of one chunk are not
    // reused by the next; each chunk starts its own share activity.
    Intent chunkIntent = new Intent(intent);
    chunkIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    chunkIntent.putExtra(Intent.EXTRA_TEXT, text);
    getActivity().startActivity(chunkIntent);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only results with request code 8192 are handled here.
    final int DATETIMEPICKER_CUSTOMDATE = 8192;

    if (requestCode == DATETIMEPICKER_CUSTOMDATE && resultCode != Activity.RESULT_CANCELED) {

      switch (resultCode) {
        // Result code 1 clears the due date of all checked tasks.
        case 1: // no due date
          setDueDate(null);
          break;

        case 2:
          break;
        case Activity.RESULT_OK:
          // Integer.MIN_VALUE marks a missing extra. A julian day is used only when an api version
          // above 0 came with it; otherwise the epoch millis are used, and if both are missing the
          // result is logged and nothing changes.
          int jewishJulianDay = data.getIntExtra("com.lionscribe.hebdate.julian_day", Integer.MIN_VALUE);
          long epoch = data.getLongExtra("epoch", Integer.MIN_VALUE);
          int apiVersion = data.getIntExtra("com.lionscribe.hebdate.api_version", 0);
          Time t = new Time();
          if (apiVersion > 0 && jewishJulianDay != Integer.MIN_VALUE) {
            t.setJulianDay(jewishJulianDay);
            setDueDate(t);
          } else if (epoch != Integer.MIN_VALUE) {
            t.set(epoch);
            setDueDate(t);
          } else {
            Logger.error("Error in calendar result " + jewishJulianDay + " " + epoch + " " + apiVersion);
          }
          break;
      }
    }
  }

  /**
   * A null date clears the due date. Otherwise each checked task gets the chosen day and keeps its
   * own time of day when it has a timed due date; action mode ends afterwards.
   */
  private void setDueDate(Time date) {
    long taskids[] = getListView().getCheckedItemIds();
    Context context = getActivity();
    TaskDatabase db = TaskDatabase.getInstance(getActivity());

    for (long id : taskids) {
      Task task = db.findTask(id);
      Time t;
      if (date != null) {
        Date dd = task.getDue();
        // The same Time instance is changed for every task; its time fields are reset on each
        // pass, so no hour carries over from the previous task.
        t = date;
        // Set time fields to 0 and copy the time from the task if needed
        t.hour = 0; t.minute = 0; t.second = 0; TimeUtils.normalizeAllDay(t);
        if (!task.isDueAllDay() && dd != null) {
          t.hour = dd.getHours(); t.minute = dd.getMinutes(); t.second = dd.getSeconds();
        }
        // A task without a due date, or with an all-day due date, becomes all-day at midnight. A
        // task due at 14:30 keeps 14:30 on the new day.
        t.allDay = (dd == null || task.isDueAllDay());

        task.setDue(new Date(TimeUtils.toMillisAllDay(t)));
      } else {
        task.setDue(null);
      }
      db.updateTask(context, task);
    }

    finishActionMode();
  }

  /**
   * Moves each checked task's due date forward by days plus weeks, then by months. The caller ends
   * action mode.
   */
  private void shiftDueDate(int shiftDays, int shiftWeek, int shiftMonth) {
    long taskids[] = getListView().getCheckedItemIds();
    Context context = getActivity();
    TaskDatabase db = TaskDatabase.getInstance(getActivity());

    for (long id : taskids) {
      Task task = db.findTask(id);
      Date dd = task.getDue();
      // A task without a due date is shifted from the current time.
      if (dd == null) dd = new Date();
      Time t = new Time();
      t.set(dd.getTime());
      // Days and weeks are added to monthDay and normalized before the month is added and
      // normalized again, so each step rolls over into the next unit on its own.
      t.monthDay += (shiftWeek * 7) + shiftDays; TimeUtils.normalizeAllDay(t);
      t.month += shiftMonth; TimeUtils.normalizeAllDay(t);
      task.setDue(new Date(TimeUtils.toMillisAllDay(t)));
      db.updateTask(context, task);
    }
  }

  /**
   * The target day is now plus days, computed once for all tasks. For example, 0 gives today and 1
   * gives tomorrow.
   */
  private void setDueDateInDays(int days) {
    long taskids[] = getListView().getCheckedItemIds();
    Context context = getActivity();
    Time t = TimeUtils.now();
    t.monthDay += days;
    TaskDatabase db = TaskDatabase.getInstance(getActivity());

    for (long id : taskids) {
      Task task = db.findTask(id);
      Date dd = task.getDue();
      // The time is reset for each task because the shared Time may still hold the hour copied
      // from the previous task.
      t.hour = 0; t.minute = 0; t.second = 0; TimeUtils.normalizeAllDay(t);
      if (!task.isDueAllDay() && dd != null) {
        t.hour = dd.getHours(); t.minute = dd.getMinutes(); t.second = dd.getSeconds();
      }
      // Tasks without a due date, or with an all-day due date, become all-day on the target day;
      // timed tasks keep their hour, minute and second.
      t.allDay = (dd == null || task.isDueAllDay());

      task.setDue(new Date(TimeUtils.toMillisAllDay(t)));
      db.updateTask(context, task);
    }
  }

  @Override
  protected final int deleteCheckedItems(long[] ids) {
    int res = 0;

    TaskDatabase db = TaskDatabase.getInstance(getActivity());
    try {
      // Notifications are turned off during the loop and turned back on in finally, even if a
      // deletion throws. One change notification and one content-provider notification are then
      // sent for the whole batch.
      TaskDatabase.setNotifyActive(false);
      for (long id : ids) {
        Task task = db.findTask(id);
        if (task != null) {
          res += db.deleteTask(task, TaskDatabase.SyncTarget.TasksToDo);
        }
      }
    } finally {
      TaskDatabase.setNotifyActive(true);
      ChangeNotifier.notifyChanged(getActivity(), (Task) null, true);
      getActivity().getContentResolver().notifyChange(TasksContentProvider.BASE_URI, null, true);
    }
    return res;
  }

  /**
   * Runs only while the fragment is attached, because the loader manager and activity are needed.
   * Restarting loader 0 rebuilds the query with the current settings through onCreateLoader.
   */
  private void reloadTasks() {
    if (isAdded()) {
      getLoaderManager().restartLoader(0, null, this);
      ChangeNotifier.notifyChanged(getActivity(), (Task) null, true);
    }
  }

}
