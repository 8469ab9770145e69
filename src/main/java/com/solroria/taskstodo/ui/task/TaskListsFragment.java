/*
 * Fragment holding a pager of task lists, with one page for each visible task list view that its
 * loader returns in A_ORDER. Page changes are observed through the page indicator. The indicator
 * refreshes the current list and forwards each event to the listener set through setPageListener.
 * The current list's id and position are saved on pause and restored on resume and on the first
 * cursor load. The FragmentEvents calls go to the current page's TaskListFragment and do nothing
 * when there is none.
 */
package com.solroria.taskstodo.ui.task;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.taskstodo.ui.common.FragmentEvents;
import com.solroria.taskstodo.ui.common.TTDListFragment;

public class TaskListsFragment 
extends Fragment 
implements LoaderManager.LoaderCallbacks, FragmentEvents
{
  /**
   * Set by show and cleared by hide; isShown reports it.
   */
  protected boolean visible = false;
  
  protected ViewPager pager;
  protected TaskListsPagerAdapter pagerAdapter;
  protected ViewPager.OnPageChangeListener pageListener;
  
  private static String positionKey = "tasklists_fragment_pager_currentPosition";
  private static String taskListIdKey = "tasklists_fragment_pager_currentTaskListId";
  
  @Override
  public void onLoadFinished(Loader loader, Object data) 
  {
    Cursor cursor = (Cursor) data;
    // Only the first cursor, or the first one after a reset, restores the saved page; later
    // reloads keep the page the user is on.
    Cursor oldCursor = pagerAdapter.swapCursor(cursor);
    
    if (oldCursor == null)
    {
      restorePagerState();
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
      super.onCreate(savedInstanceState);
      
      // Created here, before onCreateView, which hands the adapter to the pager.
      pagerAdapter = new TaskListsPagerAdapter(getFragmentManager());
      getLoaderManager().initLoader(1, null, this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
      View view = inflater.inflate(R.layout.task_lists_fragment, null);

      pager = (ViewPager) view.findViewById(R.id.pager);
      pager.setAdapter(pagerAdapter);

      com.viewpagerindicator.PageIndicator indicator = (com.viewpagerindicator.PageIndicator) view.findViewById(R.id.titles);

      indicator.setViewPager(pager);
      
      // The listener is set on the indicator because the indicator takes the pager's listener for
      // itself and passes the events on.
      indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
      {
        @Override
        public void onPageSelected(int position) 
        {
          TaskListFragment fragment = getCurrentTaskListFragment();
          
          // getCurrentTaskListFragment returns null when the current page is not a
          // TaskListFragment, and the instanceof check then skips the refresh.
          if (fragment instanceof TTDListFragment)
          {
            fragment.refresh();
          }
          
          if (pageListener != null) pageListener.onPageSelected(position);
        }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
        {
          super.onPageScrolled(position, positionOffset, positionOffsetPixels);
          if (pageListener != null) pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        @Override
        public void onPageScrollStateChanged(int state) 
        {
          super.onPageScrollStateChanged(state);
          if (pageListener != null) pageListener.onPageScrollStateChanged(state);
        }
      });

      return view;
  }
  
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    return new android.support.v4.content.CursorLoader(
        getActivity(),
        TasksContentProvider.TASKLISTVIEWS_URI, null,
        "A_VISIBLE", null,
        "A_ORDER");
  }
  
  @Override
  public void onLoaderReset(Loader loader) 
  {
    pagerAdapter.swapCursor(null);
  }  
  
  public final void setPageListener(ViewPager.OnPageChangeListener listener)
  {
    this.pageListener = listener;
  }

  public final void selectPage(int position)
  {
    // Jumps to the page without smooth scrolling; TaskActivity passes the drawer row minus one.
    pager.setCurrentItem(position, false);
  }

  @Override
  public final void hide()
  {
    getView().setVisibility(View.GONE);
    visible = false;
    TaskListFragment fragment = getCurrentTaskListFragment();
    if (fragment instanceof TaskListFragment) fragment.setActive(false);
  }
  
  @Override
  public final boolean isShown()
  {
    return visible;
  }
  
  @Override
  public void onPause()
  {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
    // Both values are kept. The list id restores the same list even if pages have moved, and the
    // position is used when that list is gone.
    editor.putInt(taskListIdKey, pagerAdapter.getTaskListId(pager.getCurrentItem()));
    editor.putInt(positionKey, pager.getCurrentItem());
    
    editor.commit();

    super.onPause();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    restorePagerState();
  }
  
  private void restorePagerState()
  {
    // shows the last viewed task list, or the last stored position if that list is not found
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

    // -1 means no id was saved.
    int id = prefs.getInt(taskListIdKey, -1);
    if (id != -1)
    {
      // A negative position means the saved list is no longer among the pages.
      int pos = pagerAdapter.getPositionForId(id);
      
      if (pos >= 0)
      {
        pager.setCurrentItem(pos);
        // Called directly because setCurrentItem on the page already shown reports no page change,
        // yet the activity's drawer check must still follow.
        if (pageListener != null) pageListener.onPageSelected(pos);
        return;
      }
    }
    // The saved position is clamped to the last page, and the last page is the default. For
    // example, a saved 7 with 3 pages gives 2; with no pages the result is -1, which the next line
    // raises to 0.
    int pos = Math.min(prefs.getInt(positionKey, pagerAdapter.getCount() - 1), pagerAdapter.getCount() - 1);
    pos = Math.max(pos, 0);
    pager.setCurrentItem(pos);
    if (pageListener != null) pageListener.onPageSelected(pos);
  }
  
  @Override
  public final void show(Integer animationId)
  {
    getView().setVisibility(View.VISIBLE);
    if (animationId != null)
    {
      Animation animation = AnimationUtils.loadAnimation(getActivity(), animationId.intValue());
      
      animation.setAnimationListener(new Animation.AnimationListener()
      {
          public void onAnimationStart(Animation animation) { }

          public void onAnimationRepeat(Animation animation) { }
      
          public void onAnimationEnd(Animation animation) { } });
      getView().startAnimation(animation);
    }
    visible = true;
    
    TaskListFragment fragment = getCurrentTaskListFragment();
    // The current page is made active while this fragment is shown, and hide makes it inactive
    // again.
    if (fragment instanceof TaskListFragment) fragment.setActive(true);
  }

  private TaskListFragment getCurrentTaskListFragment()
  {
    Fragment fragment = pagerAdapter.getCurrentFragment();
    
    return fragment instanceof TaskListFragment ? ((TaskListFragment)fragment) : null; 
  }
  
  @Override
  public final void refresh()
  {
    TaskListFragment fragment = getCurrentTaskListFragment();
    if (fragment instanceof TaskListFragment)
    {
      fragment.refresh();
    }
  }
  
  @Override
  public final void selectTask(Long taskId)
  {
    TaskListFragment fragment = getCurrentTaskListFragment();
    if (fragment instanceof TaskListFragment)
    {
      fragment.selectTask(taskId);
    }
  }

  @Override
  public final void deselectTask(Long taskId)
  {
    TaskListFragment fragment = getCurrentTaskListFragment();
    if (fragment instanceof TaskListFragment)
    {
      fragment.deselectTask(taskId);
    }
  }

  @Override
  public final void onDrawerOpened()
  {
    TaskListFragment fragment = getCurrentTaskListFragment();
    if (fragment instanceof TaskListFragment)
    {
      fragment.onDrawerOpened();
    }
  }
  
  @Override
  public final void onDrawerClosed()
  {
    TaskListFragment fragment = getCurrentTaskListFragment();
    if (fragment instanceof TaskListFragment)
    {
      fragment.onDrawerClosed();
    }
  }
}
