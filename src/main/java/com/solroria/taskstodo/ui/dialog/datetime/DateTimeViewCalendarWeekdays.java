package com.solroria.taskstodo.ui.dialog.datetime;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Header row of the month grid: the seven short weekday names in equal columns, starting with the
 * first day of the week.
 */
public class DateTimeViewCalendarWeekdays extends LinearLayout {

    public DateTimeViewCalendarWeekdays(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public DateTimeViewCalendarWeekdays(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * @param firstDayOfWeek 1 = Sunday ... 7 = Saturday, as java.util.Calendar numbers the days
     */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        removeAllViews();
        for (int i = 0; i < 7; i++) {
            // Calendar day numbers run 1..7, so day 8 wraps to 1.
            final int day = (firstDayOfWeek - 1 + i) % 7 + 1;
            final TextView name = new TextView(getContext());
            name.setGravity(Gravity.CENTER);
            name.setText(DateUtils.getDayOfWeekString(day, DateUtils.LENGTH_SHORT));
            addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
