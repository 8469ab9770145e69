/*
 * Shows the week numbers beside the six rows of a month grid. setCalendarWeeks starts from the
 * first grid day and steps seven days for each of the six labels, so each label shows the week of
 * one row.
 */
package com.solroria.taskstodo.ui.dialog.datetime;

import android.content.Context;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solroria.taskstodo.R;
import com.solroria.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class DateTimeViewCalendarWeeks extends LinearLayout
{
    /**
     * Six labels, one per grid row, top to bottom.
     */
    private final List<TextView> weekLabels;

    public DateTimeViewCalendarWeeks(Context context)
    {
        super(context);
        this.weekLabels = new ArrayList<TextView>();
        initViews();

    }

    public DateTimeViewCalendarWeeks(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.weekLabels = new ArrayList<TextView>();
        initViews();
    }

    private void initViews()
    {
        LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.date_time_view_calendar_weeks, this, true);
        weekLabels.add((TextView) findViewById(R.id.DateView_CalendarWeek1));
        weekLabels.add((TextView) findViewById(R.id.DateView_CalendarWeek2));
        weekLabels.add((TextView) findViewById(R.id.DateView_CalendarWeek3));
        weekLabels.add((TextView) findViewById(R.id.DateView_CalendarWeek4));
        weekLabels.add((TextView) findViewById(R.id.DateView_CalendarWeek5));
        weekLabels.add((TextView) findViewById(R.id.DateView_CalendarWeek6));
    }

    public void setCalendarWeeks(Time firstCalendarDay)
    {
        Time t = TimeUtils.copyOrNow(firstCalendarDay);
        for (TextView l : weekLabels)
        {
            // Normalizing before reading folds the added days into the right month and updates the
            // fields getWeekNumber uses; December 29 plus 7 becomes January 5.
            TimeUtils.normalizeAllDay(t);
            // getWeekNumber gives the ISO 8601 week number, which can be 1 for a row that starts
            // in late December.
            l.setText("" + t.getWeekNumber());
            t.monthDay += 7;
        }
    }

}
