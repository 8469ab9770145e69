/*
 * Lets the user choose a month and a year with two wheels: a cyclic one of month names and one of
 * years from 1990 to 2035. Wheel positions map to values by index: the month wheel index is the
 * zero-based month, and the year is 1990 plus the year wheel index. Any wheel change copies both
 * values into month and year and reports the change, and getDateTime builds its result from those
 * two fields only.
 */
package com.solroria.taskstodo.ui.dialog.datetime;

import android.content.Context;
import android.text.format.Time;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solroria.taskstodo.R;
import com.solroria.util.TimeUtils;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class DateTimeViewMonthYear extends DateTimeView<DateTimeViewMonthYear>
{
    protected TextView monthLabel;
    protected TextView yearLabel;
    protected WheelView monthWheel;
    protected WheelView yearWheel;
    /**
     * These mirror the wheels and are the only state getDateTime reads.
     */
    private int month;
    private int year;

    public DateTimeViewMonthYear(Context context)
    {
        super(context, R.layout.date_time_view_month_year);

        initViews();
    }

    public DateTimeViewMonthYear(Context context, AttributeSet attrs)
    {
        super(context, attrs, R.layout.date_time_view_month_year);

        initViews();
    }

    private void initViews()
    {
        monthLabel = (TextView) findViewById(R.id.MonthLabel);
        yearLabel = (TextView) findViewById(R.id.YearLabel);

        monthWheel = (WheelView) findViewById(R.id.Month);
        // Cyclic, so scrolling past December wraps around to January.
        monthWheel.setCyclic(true);
        monthWheel.setViewAdapter(new ArrayWheelAdapter<String>(getContext(), TimeUtils.getMonthNames()));
        monthWheel.addChangingListener(new OnWheelChangedListener()
        {
            @Override
            public final void onChanged(WheelView wheel, int oldValue, int newValue)
            {
                updateFromWheels();
            }
        });

        yearWheel = (WheelView) findViewById(R.id.Year);
        yearWheel.setCyclic(false);
        // 46 items, 1990 through 2035; index 0 is 1990.
        yearWheel.setViewAdapter(new NumericWheelAdapter(getContext(), 1990, 2035));
        yearWheel.addChangingListener(new OnWheelChangedListener()
        {
            @Override
            public final void onChanged(WheelView wheel, int oldValue, int newValue)
            {
                updateFromWheels();
            }
        });

        // set current date
        Time t = TimeUtils.now();
        // Wheels and fields start at the current month and year until setDateTime is called.
        setMonthYear(t.month, t.year);
    }

    protected final void updateFromWheels()
    {
        month = monthWheel.getCurrentItem();
        // For example, year wheel item 5 gives 1995.
        year = 1990 + yearWheel.getCurrentItem();
        notifyDateChanged();
    }

    /**
     * y must lie in 1990..2035 for the index y - 1990 to name a wheel item; m is 0..11.
     */
    public void setMonthYear(int m, int y)
    {
        monthWheel.setCurrentItem(m);
        yearWheel.setCurrentItem(y - 1990);
        month = m;
        year = y;
    }

    @Override
    public Time getDateTime()
    {
        // A fresh Time with only month and year set; day, hour and the other fields keep a new
        // Time's defaults, so callers should read only month and year.
        Time t = new Time();
        t.month = month;
        t.year = year;
        return t;
    }

    @Override
    public void setDateTime(Time t)
    {
        // Only the month and year of the given value are used.
        Time tt = TimeUtils.copyOrNow(t);
        setMonthYear(tt.month, tt.year);
    }

    @Override
    public int getDeleteResourceId()
    {
        // Zero makes the dialog hide its negative button.
        return 0;
    }
}
