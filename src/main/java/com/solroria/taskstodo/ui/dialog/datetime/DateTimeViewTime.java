/*
 * Lets the user set an hour and minute with wheels, in 24-hour form or in 12-hour form with an
 * AM/PM wheel, following the device setting. Wheels and the stored time are kept in step both
 * ways: setDateTime turns a Time into wheel positions and stores it, while any wheel change runs
 * updateTime, which turns the positions back into the stored Time and reports the change.
 * setIs24HourView swaps the hour adapter and re-applies the current time so the chosen hour
 * survives the switch.
 */
package com.solroria.taskstodo.ui.dialog.datetime;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solroria.taskstodo.R;
import com.solroria.util.ScreenUtils;
import com.solroria.util.TimeUtils;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class DateTimeViewTime extends DateTimeView<DateTimeViewTime>
{
    protected TextView hourLabel;
    protected TextView minuteLabel;
    protected TextView amLabel;
    protected WheelView hourWheel;
    protected WheelView minuteWheel;
    protected WheelView amPmWheel;

    /**
     * Chooses how hour wheel items map to hours, in both directions.
     */
    private boolean is24Hour;
    /**
     * Current value; getDateTime returns this object and updateTime changes it in place.
     */
    private Time time = new Time();

    public DateTimeViewTime(Context context)
    {
        super(context, R.layout.date_time_view_time);

        initViews(context);
    }

    public DateTimeViewTime(Context context, AttributeSet attrs)
    {
        super(context, attrs, R.layout.date_time_view_time);

        initViews(context);
    }


    private void initViews(Context context)
    {
        float density = ScreenUtils.getDensity(context);
        // At least 400 dip wide, converted to pixels.
        this.setMinimumWidth((int) (400 * density));
        hourLabel = (TextView) findViewById(R.id.HourLabel);
        minuteLabel = (TextView) findViewById(R.id.MinuteLabel);
        amLabel = (TextView) findViewById(R.id.AMLabel);

        hourWheel = (WheelView) findViewById(R.id.Hour);
        hourWheel.setCyclic(true);
        hourWheel.addChangingListener(new OnWheelChangedListener()
        {
            @Override
            public final void onChanged(WheelView wheel, int oldValue, int newValue)
            {
                updateTime();
            }
        });

        minuteWheel = (WheelView) findViewById(R.id.Minute);
        minuteWheel.setCyclic(true);
        minuteWheel.setViewAdapter(new NumericWheelAdapter(getContext(), 0, 59, "%02d"));
        minuteWheel.addChangingListener(new OnWheelChangedListener()
        {
            @Override
            public final void onChanged(WheelView wheel, int oldValue, int newValue)
            {
                updateTime();
            }
        });

        amPmWheel = (WheelView) findViewById(R.id.AmPm);
        amPmWheel.setViewAdapter(new ArrayWheelAdapter<String>(getContext(), getContext().getResources().getStringArray(R.array.Time_AmPm)));
        amPmWheel.addChangingListener(new OnWheelChangedListener()
        {
            @Override
            public final void onChanged(WheelView wheel, int oldValue, int newValue)
            {
                updateTime();
            }
        });

        // The hour adapter is set here, before the first setDateTime positions the wheels.
        setIs24HourView(DateFormat.is24HourFormat(getContext()));

        setDateTime(TimeUtils.now());
    }

    public void setIs24HourView(boolean is24Hour)
    {
        // The time is read before the switch and re-applied after it, so the same hour stays
        // selected: 15:00 becomes item 15 in 24-hour mode, or item 2 with PM in 12-hour mode.
        Time currentTime = getDateTime();

        this.is24Hour = is24Hour;
        if (is24Hour)
        {
            hourWheel.setViewAdapter(new NumericWheelAdapter(getContext(), 0, 23));
            amPmWheel.setVisibility(GONE);
            amLabel.setVisibility(GONE);
        }
        else
        {
            hourWheel.setViewAdapter(new NumericWheelAdapter(getContext(), 1, 12));
            amPmWheel.setVisibility(VISIBLE);
            amLabel.setVisibility(VISIBLE);
        }

        setDateTime(currentTime);
    }

    protected final void updateTime()
    {
        // In 12-hour mode item 0 is hour 1, so 1 is added to get 1..12.
        time.hour = hourWheel.getCurrentItem() + (is24Hour ? 0 : 1);
        time.minute = minuteWheel.getCurrentItem();
        if (!is24Hour)
        {
            // AM turns 12 into 0; PM adds 12 to 1..11. For example, item 2 with PM gives 3 and
            // then 15, and item 11 with AM gives 12 and then 0.
            if (0 == amPmWheel.getCurrentItem())
            {
                time.hour = (time.hour == 12 ? 0 : time.hour);
            }
            else
            {
                time.hour = (time.hour < 12 ? time.hour + 12 : time.hour);
            }
        }
        // Seconds are cleared; the date fields of time stay as they were.
        time.second = 0;
        notifyDateChanged();
    }

    @Override
    public void setDateTime(Time t)
    {
        Time d = TimeUtils.copyOrNow(t);

        if (is24Hour)
        {
            hourWheel.setCurrentItem(d.hour);
        }
        else
        {
            // Convert to the 12-hour clock (1..12)
            int hourBasedOn12Clock = d.hour;
            // So 0 becomes 12 and 15 becomes 3; the item is one less, e.g. hour 3 at item 2.
            if (hourBasedOn12Clock > 12) hourBasedOn12Clock -= 12;
            else if (hourBasedOn12Clock == 0) hourBasedOn12Clock = 12;
            hourWheel.setCurrentItem(hourBasedOn12Clock - 1);
        }
        minuteWheel.setCurrentItem(d.minute);
        // Set in both modes; in 24-hour mode this wheel is hidden.
        amPmWheel.setCurrentItem(d.hour < 12 ? 0 : 1);
        // The given object is kept, so its date and seconds remain until a wheel change.
        time = d;
    }

    @Override
    public Time getDateTime()
    {
        return time;
    }

    @Override
    public int getDeleteResourceId()
    {
        // A nonzero ID makes the dialog show its negative button with this label.
        return R.string.DateTimeButtons_IsAllDay;
    }
}
