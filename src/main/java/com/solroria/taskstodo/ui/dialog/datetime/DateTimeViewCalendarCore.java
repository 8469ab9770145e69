/*
 * Lays out the calendar grid as four children in two rows: a corner label and the weekday header
 * on top, the week-number column and the day cells below. setDateTime and setDisplayedMonth work
 * out the first cell of the month from the first-day-of-week preference and push it to the week
 * numbers, while the day-cell child holds the selected date and shown month. onMeasure sizes the
 * header and week column in a first pass, then gives every child an exact size, which onLayout
 * places by child index.
 */
package com.solroria.taskstodo.ui.dialog.datetime;

import android.content.Context;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.preferences.PreferenceSettings;
import com.solroria.util.ScreenUtils;
import com.solroria.util.TimeUtils;

import java.util.Calendar;

public class DateTimeViewCalendarCore extends DateTimeView<DateTimeViewCalendarCore> {

    private TextView weeksLabel;
    private DateTimeViewCalendarWeekdays weekdays;
    private DateTimeViewCalendarWeeks weeks;
    private DateTimeViewCalendarMonthdays monthdays;

    public DateTimeViewCalendarCore(Context context) {
        super(context, R.layout.date_time_view_calendar_core);
        this.initViews();
    }

    public DateTimeViewCalendarCore(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.date_time_view_calendar_core);
        this.initViews();
    }

    private void initViews() {
        this.weeksLabel = (TextView)this.findViewById(R.id.DateView_CalendarWeeksLabel);
        this.weekdays = (DateTimeViewCalendarWeekdays)this.findViewById(R.id.DateView_WeekDays);
        this.weeks = (DateTimeViewCalendarWeeks)this.findViewById(R.id.DateView_CalendarWeeks);
        this.monthdays = (DateTimeViewCalendarMonthdays)this.findViewById(R.id.DateView_MonthDays);

        // Change notices from the day cells are forwarded to this view's listeners, and the outer
        // calendar view forwards them again.
        this.monthdays.addListener(new DateTimeViewListener<DateTimeViewCalendarMonthdays>() {
            @Override public final void onDateChanged() {
                DateTimeViewCalendarCore.this.notifyDateChanged();
            }
        });
    }

    @Override
    public final void updateLayoutForScreen() {
        // Week numbers are shown only on screens that are not narrow and when the
        // first day of the week is Monday.
        if (!ScreenUtils.isNarrowScreen(this.getContext()) && PreferenceSettings.getFirstDayOfWeek(this.getContext()) == Calendar.MONDAY) {
            this.weeksLabel.setVisibility(VISIBLE);
            this.weeks.setVisibility(VISIBLE);
        } else {
            this.weeksLabel.setVisibility(GONE);
            this.weeks.setVisibility(GONE);
        }

        // The day cells adjust their own layout first, then the base class decides on the Now and
        // Tomorrow panel.
        if (this.monthdays != null) {
            this.monthdays.updateLayoutForScreen();
        }

        super.updateLayoutForScreen();
    }

    @Override
    public void setDateTime(Time dateTime) {
        Time effectiveDate = TimeUtils.copyOrNow(dateTime);
        // The week numbers use the copy from copyOrNow, while the day-cell child receives the
        // argument as given, null included.
        Time firstDayOfWeek = TimeUtils.getFirstDayOfWeekInMonth(effectiveDate, PreferenceSettings.getFirstDayOfWeek(this.getContext()));

        // The header order follows the same first-day-of-week preference used for the week
        // numbers.
        this.weekdays.setFirstDayOfWeek(PreferenceSettings.getFirstDayOfWeek(this.getContext()));

        this.weeks.setCalendarWeeks(firstDayOfWeek);
        this.monthdays.setDateTime(dateTime);
    }

    @Override
    public Time getDateTime() {
        return this.monthdays.getDateTime();
    }

    public void setDisplayedMonth(Time monthAndYear) {
        if (this.monthdays != null) {
            // Skipped when the day-cell child is missing; otherwise both the week numbers and the
            // day cells switch to the given month.
            this.weeks.setCalendarWeeks(TimeUtils.getFirstDayOfWeekInMonth(TimeUtils.copyOrNow(monthAndYear), PreferenceSettings.getFirstDayOfWeek(this.getContext())));
            this.monthdays.setDisplayedMonth(monthAndYear);
        }
    }

    public Time getDisplayedMonth() {
        return this.monthdays.getDisplayedMonth();
    }

    @Override
    public int getDeleteResourceId() {
        return R.string.DateViewContainer_NoDate;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // First pass: children measure themselves within the available space, to learn the header
        // height and the week column width.
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.AT_MOST);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.AT_MOST);

        this.weekdays.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        this.weeks.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        this.monthdays.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        int headerHeight = this.weekdays.getMeasuredHeight();
        // Example: week numbers measured 40 px wide at density 2.0 give a column of 6 + 40 = 46
        // px; a hidden column takes 0.
        int weeksColumnWidth = this.weeks.getVisibility() == GONE? 0 : (int) (3 * ScreenUtils.getDensity(this.getContext())) + this.weeks.getMeasuredWidth();
        int bodyWidth = 0;
        switch (MeasureSpec.getMode(childWidthMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                // In either mode the day area gets the available width minus the week column, e.g.
                // 600 - 46 = 554 px.
                bodyWidth = desiredWidth - weeksColumnWidth;
                break;
            default:
                bodyWidth = desiredWidth - weeksColumnWidth;
                break;
        }

        int bodyHeight = 0;
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                bodyHeight = desiredHeight - headerHeight;
                break;
            default:
                // Without an exact height the body is as tall as the taller of week numbers and
                // day cells, capped by the space left below the header.
                bodyHeight = Math.min(Math.max(this.weeks.getMeasuredHeight(), this.monthdays.getMeasuredHeight()), desiredHeight - headerHeight);
                break;
        }

        int mySpecWidth = weeksColumnWidth + bodyWidth;
        int mySpecHeight = headerHeight + bodyHeight;

        int weekdaysWidth = bodyWidth;
        int weekdaysHeight = headerHeight;
        int weeksWidth = weeksColumnWidth;
        int weeksHeight = bodyHeight;
        int monthdaysWidth = bodyWidth;
        int monthdaysHeight = bodyHeight;

        // Second pass: every child is remeasured with an exact size taken from the values above.
        int weeksLabelWidthSpec = MeasureSpec.makeMeasureSpec(weeksWidth, MeasureSpec.EXACTLY);
        int weekdaysWidthSpec = MeasureSpec.makeMeasureSpec(weekdaysWidth, MeasureSpec.EXACTLY);
        int lowerbodyWidthSpec = MeasureSpec.makeMeasureSpec(weeksWidth, MeasureSpec.EXACTLY);
        int monthdaysWidthSpec = MeasureSpec.makeMeasureSpec(monthdaysWidth, MeasureSpec.EXACTLY);
        int headerHeightSpec = MeasureSpec.makeMeasureSpec(weekdaysHeight, MeasureSpec.EXACTLY);
        int weeksHeightSpec = MeasureSpec.makeMeasureSpec(weeksHeight, MeasureSpec.EXACTLY);
        int monthdaysHeightSpec = MeasureSpec.makeMeasureSpec(monthdaysHeight, MeasureSpec.EXACTLY);

        this.weeksLabel.measure(weeksLabelWidthSpec, headerHeightSpec);
        this.weekdays.measure(weekdaysWidthSpec, headerHeightSpec);
        this.weeks.measure(lowerbodyWidthSpec, weeksHeightSpec);
        this.monthdays.measure(monthdaysWidthSpec, monthdaysHeightSpec);

        // Reports the full width it was offered and the header plus body height.
        this.setMeasuredDimension(mySpecWidth, mySpecHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are positioned on every pass, as the week column can show or hide within the
        // same bounds.
        int childCount = this.getChildCount();
        // The layout below relies on the child order label, weekday header, week numbers, day
        // cells, as in the inflated layout.
        if (childCount != 4) {
            throw new IllegalStateException("Need 4 children");
        }

        View weekdaysView = this.getChildAt(1);
        View weeksView = this.getChildAt(2);

        int weekdaysHeight = weekdaysView.getMeasuredHeight();
        // The week column's measured width divides left from right in both rows, and the header's
        // height divides top from bottom.
        int weeksWidth = weeksView.getMeasuredWidth();

        this.getChildAt(0).layout(0, 0, weeksWidth, weekdaysHeight);
        this.getChildAt(1).layout(weeksWidth, 0, r - l, weekdaysHeight);
        this.getChildAt(2).layout(0, weekdaysHeight, weeksWidth, b - t);
        this.getChildAt(3).layout(weeksWidth, weekdaysHeight, r - l, b - t);
    }
}
