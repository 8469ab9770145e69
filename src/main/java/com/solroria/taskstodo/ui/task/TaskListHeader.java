/*
 * Header bar above a task list that shows three counts, each as part/all: rows in the adapter,
 * open tasks, and tasks due today, with totals from TaskDatabase.getCounts. The observer from
 * createDataSetObserver recomputes the counts when the adapter's data changes and shows "?/?" when
 * the data is invalidated. The header is gone whenever the preference hides it or it is
 * suppressed.
 */
package com.solroria.taskstodo.ui.task;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.preferences.PreferenceSettings;
import com.solroria.util.ScreenUtils;

public class TaskListHeader
  extends LinearLayout
{
  protected TextView    filterText           = null;
  protected TextView    dueText              = null;
  protected TextView    uncompletedText      = null;
  protected TextView    filterFieldText      = null;
  protected TextView    uncompletedFieldText = null;
  protected TextView    dueFieldText         = null;
  /**
   * Takes effect on the next update or invalidation; setSuppressed does not change visibility by
   * itself.
   */
  protected boolean     suppressed           = false;

  public TaskListHeader(Context context, AttributeSet attrs)
  {
    super(context);

    setId(R.id.taskListHeader);

    LayoutInflater inflater = 
      (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.task_list_header, this, true);

    filterText = (TextView)findViewById(R.id.Filter);
    dueText = (TextView)findViewById(R.id.Due);
    uncompletedText = (TextView)findViewById(R.id.Uncompleted);

    filterFieldText = (TextView)findViewById(R.id.FilterField);
    uncompletedFieldText = (TextView)findViewById(R.id.UncompletedField);
    dueFieldText = (TextView)findViewById(R.id.DueField);
  }

  protected final void updateCounts(android.support.v4.widget.CursorAdapter adapter)
  {
    final float DEFAULTSIZE = 12.0F;
    final float DEFAULTHEADERSIZE = 17.55F;

    boolean showHeader = PreferenceSettings.isHeaderShown(getContext()) && !suppressed;

    if (showHeader)
    {
      // The returned instance is unused; the call only runs before the static getCounts.
      TaskDatabase.getInstance(this.getContext());
      TaskDatabase.TaskCounts counts = TaskDatabase.getCounts();

      // The text size is the smaller of 17.55 divided by the screen font scale and 12 times the
      // app font scale. For example, screen scale 1.3 with app scale 1.0 gives min(13.5, 12) = 12,
      // while app scale 1.5 gives 13.5.
      float size =
        Math.min(DEFAULTHEADERSIZE / ScreenUtils.getFontScale(getContext()), 
            DEFAULTSIZE * PreferenceSettings.getFontScale(getContext()));
      filterText.setTextSize(size);
      dueText.setTextSize(size);
      uncompletedText.setTextSize(size);

      filterFieldText.setTextSize(size);
      uncompletedFieldText.setTextSize(size);
      dueFieldText.setTextSize(size);

      // With an adapter of 5 rows and 20 tasks the field reads 5/20; without an adapter it reads
      // ?/20.
      filterFieldText.setText((adapter != null ? adapter.getCount() : "?") + "/" + counts.allCount);
      uncompletedFieldText.setText(String.valueOf(counts.openCount) + "/" + String.valueOf(counts.allCount));
      dueFieldText.setText(String.valueOf(counts.dueTodayCount) + "/" + String.valueOf(counts.allCount));
      setVisibility(VISIBLE);
    }
    else
    {
      setVisibility(GONE);
    }
  }

  public final DataSetObserver createDataSetObserver(final android.support.v4.widget.CursorAdapter adapter)
  {
    return new DataSetObserver() 
    {
      @Override
      public void onChanged() 
      {
        updateCounts(adapter);
      }

      @Override
      public void onInvalidated() 
      {
        filterFieldText.setText("?/?");
        uncompletedFieldText.setText("?/?");
        dueFieldText.setText("?/?");
        // Uses the same visibility rule as updateCounts.
        setVisibility(PreferenceSettings.isHeaderShown(getContext()) && !suppressed ?  VISIBLE : GONE);
      }
    };
  }

  public void setSuppressed(boolean suppressed)
  {
    this.suppressed = suppressed;
  }
}
