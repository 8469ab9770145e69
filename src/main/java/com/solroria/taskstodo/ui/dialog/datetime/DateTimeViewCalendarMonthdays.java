/*
 * Draws a month as a six-by-seven grid of day buttons and lets the user pick a day from it.
 * updateMonthDays walks forward one day per button from the first grid day, storing each day's
 * millisecond value as the button's tag and styling it against the selected date and the displayed
 * month. The click, touch and focus listeners read that tag back, and a click replaces the
 * selected date, redraws the grid and reports the change. Both dates start null, so setDateTime,
 * which also sets the displayed month, has to run before any redraw, because styleDay reads both.
 * onMeasure and onLayout size and place exactly 42 children as equal cells.
 */
package com.solroria.taskstodo.ui.dialog.datetime;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.preferences.PreferenceSettings;
import com.solroria.util.Logger;
import com.solroria.util.ScreenUtils;
import com.solroria.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class DateTimeViewCalendarMonthdays extends DateTimeView<DateTimeViewCalendarMonthdays>
{
    /**
     * Index i in this array is row i / 7, column i % 7. updateMonthDays hands out consecutive days
     * in this order, while onLayout places children by child index, so the layout's children must
     * appear in the same order for days to run left to right, top to bottom.
     */
    private static final int[] MONTH_DAY_IDS = new int[]{
            R.id.DateView_MonthDay_1_1,
            R.id.DateView_MonthDay_2_1,
            R.id.DateView_MonthDay_3_1,
            R.id.DateView_MonthDay_4_1,
            R.id.DateView_MonthDay_5_1,
            R.id.DateView_MonthDay_6_1,
            R.id.DateView_MonthDay_7_1,

            R.id.DateView_MonthDay_1_2,
            R.id.DateView_MonthDay_2_2,
            R.id.DateView_MonthDay_3_2,
            R.id.DateView_MonthDay_4_2,
            R.id.DateView_MonthDay_5_2,
            R.id.DateView_MonthDay_6_2,
            R.id.DateView_MonthDay_7_2,

            R.id.DateView_MonthDay_1_3,
            R.id.DateView_MonthDay_2_3,
            R.id.DateView_MonthDay_3_3,
            R.id.DateView_MonthDay_4_3,
            R.id.DateView_MonthDay_5_3,
            R.id.DateView_MonthDay_6_3,
            R.id.DateView_MonthDay_7_3,

            R.id.DateView_MonthDay_1_4,
            R.id.DateView_MonthDay_2_4,
            R.id.DateView_MonthDay_3_4,
            R.id.DateView_MonthDay_4_4,
            R.id.DateView_MonthDay_5_4,
            R.id.DateView_MonthDay_6_4,
            R.id.DateView_MonthDay_7_4,

            R.id.DateView_MonthDay_1_5,
            R.id.DateView_MonthDay_2_5,
            R.id.DateView_MonthDay_3_5,
            R.id.DateView_MonthDay_4_5,
            R.id.DateView_MonthDay_5_5,
            R.id.DateView_MonthDay_6_5,
            R.id.DateView_MonthDay_7_5,

            R.id.DateView_MonthDay_1_6,
            R.id.DateView_MonthDay_2_6,
            R.id.DateView_MonthDay_3_6,
            R.id.DateView_MonthDay_4_6,
            R.id.DateView_MonthDay_5_6,
            R.id.DateView_MonthDay_6_6,
            R.id.DateView_MonthDay_7_6};

    /**
     * Buttons wired by setupButtons, in MONTH_DAY_IDS order; updateMonthDays fills them in this
     * order.
     */
    private final List<Button> monthButtons;

    /**
     * Month shown by the grid, kept in all-day form; days whose month differs from it get the
     * other-month styling.
     */
    protected Time displayedMonth;
    /**
     * Selected day, highlighted by styleDay and returned by getDateTime.
     */
    protected Time dateTime;
    /**
     * Created on first use by getFocusedDrawable and getPressedDrawable, then shared by every
     * button.
     */
    private StateBitmapDrawable focusedDrawable;
    private StateBitmapDrawable pressedDrawable;
    /**
     * Scale from dip to pixels, used for the minimum grid size in onMeasure.
     */
    private final float density;

    public DateTimeViewCalendarMonthdays(Context context)
    {
        super(context, R.layout.date_time_view_calendar_monthdays);

        this.monthButtons = new ArrayList<Button>();
        this.displayedMonth = null;
        this.dateTime = null;
        this.focusedDrawable = null;
        this.pressedDrawable = null;
        this.density = ScreenUtils.getDensity(getContext());

        setupButtons();
    }

    public DateTimeViewCalendarMonthdays(Context context, AttributeSet attrs)
    {
        super(context, attrs, R.layout.date_time_view_calendar_monthdays);

        this.monthButtons = new ArrayList<Button>();
        this.displayedMonth = null;
        this.dateTime = null;
        this.focusedDrawable = null;
        this.pressedDrawable = null;
        this.density = ScreenUtils.getDensity(getContext());

        setupButtons();
    }

    /**
     * Any throwable, for example from an ID the layout lacks, is logged and ends the loop, so
     * monthButtons then holds only the buttons wired before it.
     */
    private void setupButtons()
    {
        try
        {
            for (int id : MONTH_DAY_IDS)
            {
                final Button button = (Button) findViewById(id);
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View v)
                    {
                        // The tag is set by updateMonthDays; until then it is not a Long and the
                        // click does nothing.
                        Object dateInMillis = v.getTag();
                        if (dateInMillis instanceof Long)
                        {
                            // A new Time object is assigned, so a Time handed out earlier by
                            // getDateTime keeps the old value.
                            dateTime = new Time();
                            dateTime.set((Long) dateInMillis);
                            // Redrawing the whole grid removes the highlight from the day selected
                            // before.
                            updateMonthDays();
                            notifyDateChanged();
                        }
                    }
                });
                button.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public final boolean onTouch(View v, MotionEvent event)
                    {
                        // On release or cancel the day's normal style comes back. Any other action,
                        // such as down or move, shows the pressed drawable.
                        if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction())
                        {
                            Object dateInMillis = button.getTag();
                            if (dateInMillis instanceof Long)
                            {
                                Time day = new Time();
                                day.set((Long) dateInMillis);
                                styleDay(displayedMonth, day, button);
                            }
                        }
                        else
                        {
                            button.setBackgroundDrawable(getPressedDrawable());
                        }
                        // Returning false leaves the event unconsumed, so the click listener still
                        // receives it.
                        return false;
                    }
                });
                button.setLongClickable(false);
                button.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    @Override
                    public final void onFocusChange(View v, boolean hasFocus)
                    {
                        // Restyling on both gaining and losing focus swaps between the focused
                        // drawable and the day's normal background.
                        Object dateInMillis = button.getTag();
                        if (dateInMillis instanceof Long)
                        {
                            Time day = new Time();
                            day.set((Long) dateInMillis);
                            styleDay(displayedMonth, day, button);
                        }
                    }
                });
                monthButtons.add(button);
            }
        }
        catch (Throwable e)
        {
            Logger.error(e);
        }
    }

    @Override
    public void setDateTime(Time d)
    {
        // Setting the date also moves the grid to that date's month and redraws it.
        dateTime = TimeUtils.copyOrNow(d);
        setDisplayedMonth(dateTime);
    }

    /**
     * Needs dateTime to be set already, because the redraw it triggers styles every day against
     * the selected date.
     */
    public void setDisplayedMonth(Time month)
    {
        displayedMonth = TimeUtils.copyOrNow(month);
        TimeUtils.normalizeAllDay(displayedMonth);
        updateMonthDays();
    }

    @Override
    public Time getDateTime()
    {
        // Returns the held object itself, so changes a caller makes to it show up in the next
        // redraw.
        return dateTime;
    }

    public Time getDisplayedMonth()
    {
        return displayedMonth;
    }

    protected final void updateMonthDays()
    {
        // The first cell comes from the displayed month and the user's preferred first weekday, so
        // it may fall in the previous month.
        Time firstVisibleDay = TimeUtils.getFirstDayOfWeekInMonth(displayedMonth, PreferenceSettings.getFirstDayOfWeek(getContext()));
        for (Button dayButton : monthButtons)
        {
            // The tag holds the value normalizeAllDay returns; the listeners act only when it is a
            // Long.
            dayButton.setTag(TimeUtils.normalizeAllDay(firstVisibleDay));
            dayButton.setText(Integer.toString(firstVisibleDay.monthDay));
            styleDay(displayedMonth, firstVisibleDay, dayButton);
            // Incrementing can push monthDay past the month's end; normalizeAllDay at the start of
            // the next pass folds it over, so January 32 becomes February 1.
            firstVisibleDay.monthDay++;
        }
    }

    /**
     * Text is bold for today or the selected day, and black when the button has focus or the day
     * is an ordinary one inside the displayed month, otherwise white. The background is picked in
     * this order: focused drawable when focused or selected, then selected, today, weekend, plain,
     * with other-month variants for the last two. For example, a Saturday of the next month that
     * is neither today nor selected gets white text and the other-month weekend background.
     */
    protected final void styleDay(Time displayedMonth, Time date, Button monthButton)
    {
        boolean isToday = DateUtils.isToday(TimeUtils.toMillisAllDay(date));
        boolean isDateSelected = (date.monthDay == dateTime.monthDay) && (date.month == dateTime.month) && (date.year == dateTime.year);
        boolean isInDisplayedMonth = date.month == displayedMonth.month;
        boolean isFocused = monthButton.hasFocus();
        boolean isPressed = monthButton.isSelected();
        // Weekends are Saturday and Sunday whatever first day of week the preference sets.
        boolean isWeekend = date.weekDay == Time.SATURDAY || date.weekDay == Time.SUNDAY;

        monthButton.setTypeface((isToday || isDateSelected) ? Typeface.defaultFromStyle(Typeface.BOLD) : Typeface.DEFAULT);
        monthButton.setTextColor(isFocused || (!isDateSelected && !isToday && isInDisplayedMonth) ? Color.BLACK : Color.WHITE);

        if (isPressed || isFocused)
        {
            monthButton.setBackgroundDrawable(getFocusedDrawable());
        }
        else
        {
            int backgroundId;
            if (isDateSelected)
            {
                backgroundId = R.drawable.monthday_background_selected;
            }
            else if (isToday)
            {
                backgroundId = R.drawable.monthday_background_today;
            }
            else if (isWeekend)
            {
                backgroundId = isInDisplayedMonth ? R.drawable.monthday_background_weekend : R.drawable.monthday_background_other_month_weekend;
            }
            else
            {
                backgroundId = isInDisplayedMonth ? R.drawable.monthday_background : R.drawable.monthday_background_other_month;
            }
            monthButton.setBackgroundDrawable(getContext().getApplicationContext().getResources().getDrawable(backgroundId));
        }
    }

    /**
     * Synchronized lazy creation, so one drawable is built and then reused for all buttons.
     */
    protected synchronized StateBitmapDrawable getFocusedDrawable()
    {
        if (focusedDrawable == null)
            focusedDrawable = new StateBitmapDrawable(getContext(),
                    new int[]
                            {
                                    android.R.attr.state_focused,
                                    android.R.attr.state_window_focused,
                                    android.R.attr.state_enabled
                            });
        return focusedDrawable;
    }

    protected synchronized StateBitmapDrawable getPressedDrawable()
    {
        if (pressedDrawable == null)
            pressedDrawable = new StateBitmapDrawable(getContext(), null)
            {
                // Whatever state the view reports, this drawable applies the pressed,
                // window-focused and enabled state, so it keeps the pressed look; returning false
                // reports no state change.
                @Override
                public final boolean setState(int[] stateSet)
                {
                    super.setState(new int[]
                            {
                                    android.R.attr.state_pressed,
                                    android.R.attr.state_window_focused,
                                    android.R.attr.state_enabled
                            });
                    return false;
                }
            };
        return pressedDrawable;
    }

    @Override
    public int getDeleteResourceId()
    {
        // Zero tells DateTimeViewDialogFragment to hide its negative button for this view.
        return 0;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int numberOfMonthDays;
        // The grid needs exactly 42 children, six rows of seven; any other count throws.
        if ((numberOfMonthDays = getChildCount()) != 42)
        {
            throw new IllegalStateException("Need 42 children");
        }
        int widthMeasureSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMeasureSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // Measure the first child with a seventh of the width and a sixth of the height
        int minMeasureSpecW = View.MeasureSpec.makeMeasureSpec((int) (widthMeasureSpecSize / 7f), View.MeasureSpec.getMode(widthMeasureSpec));
        int minMeasureSpecH = View.MeasureSpec.makeMeasureSpec((int) (heightMeasureSpecSize / 6f), View.MeasureSpec.getMode(heightMeasureSpec));
        View aChild = getChildAt(0);
        aChild.measure(minMeasureSpecW, minMeasureSpecH);
        int childActualMeasuredH = Math.max(0, aChild.getMeasuredHeight());
        int childActualMeasuredW = Math.max(0, aChild.getMeasuredWidth());
        int cellWidthSpec;
        int cellHeightSpec;
        int wantedW;
        int wantedH;
        // For instance, with 480x400 px offered, density 1.5 and the first child measuring 68x66
        // px, the wanted size is 476x396. The minimums are 609x432 px, so both are raised but
        // capped by the offer, giving 480x400 and cells of 68x66 px.
        wantedH = Math.min(childActualMeasuredH * 6, heightMeasureSpecSize);
        wantedW = Math.min(childActualMeasuredW * 7, widthMeasureSpecSize);
        // Enforce a minimum cell size of 58x48 dip (converted to pixels)
        int minGridHeight = (int) (density * 48.0F * 6.0F);
        int minGridWidth = (int) (density * 58.0F * 7.0F);
        if (wantedH < minGridHeight)
        {
            wantedH = Math.min(heightMeasureSpecSize, minGridHeight);
        }
        if (wantedW < minGridWidth)
        {
            wantedW = Math.min(widthMeasureSpecSize, minGridWidth);
        }

        // Integer division can leave a few pixels unused: 480 / 7 gives 68, or 476 px across.
        cellWidthSpec = View.MeasureSpec.makeMeasureSpec(wantedW / 7, View.MeasureSpec.EXACTLY);
        cellHeightSpec = View.MeasureSpec.makeMeasureSpec(wantedH / 6, View.MeasureSpec.EXACTLY);

        // Measure each child at its final cell size
        for (int i = 0; i < numberOfMonthDays; i++)
        {
            getChildAt(i).measure(cellWidthSpec, cellHeightSpec);
        }

        // The view reports the wanted size, not the sum of the cell sizes.
        setMeasuredDimension(wantedW, wantedH);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Children are placed only when this view's bounds change.
        if (changed)
        {
            // Float cell sizes spread the remainder across the cells; with a 480 px width a cell
            // is about 68.57 px, so column 3 spans 205 to 274.
            float widthPerCell = (float) (right - left) / 7.0f;
            float heightPerCell = (float) (bottom - top) / 6.0f;
            if (getChildCount() != 42)
            {
                throw new IllegalStateException("Need 42 children");
            }

            for (int rowNumber = 0; rowNumber < 6; rowNumber++)
            {
                for (int columnNumber = 0; columnNumber < 7; columnNumber++)
                {
                    View childView = getChildAt((rowNumber * 7) + columnNumber);
                    // A GONE child keeps its slot, which then stays empty.
                    if (childView.getVisibility() != View.GONE)
                    {
                        childView.layout((int) (columnNumber * widthPerCell), (int) (rowNumber * heightPerCell), (int) ((columnNumber + 1) * widthPerCell), (int) ((rowNumber + 1) * heightPerCell));
                    }
                }
            }
        }
    }
}
