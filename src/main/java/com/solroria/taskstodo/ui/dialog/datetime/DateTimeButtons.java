/*
 * Shows a due date and time as two buttons and keeps the parts separately: a date, an hour and
 * minute, a no-date flag and an all-day flag. Each setter changes some of these parts and then
 * calls updateButtons, which rewrites both labels and notifies every listener with the combined
 * value. Button clicks are only forwarded to listeners, and the dialogs those listeners may open
 * come from createDateDialog and createTimeDialog, seeded from the current state.
 */
package com.solroria.taskstodo.ui.dialog.datetime;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.Task;
import com.solroria.util.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DateTimeButtons extends LinearLayout {
    /**
     * getDateTime and the time label take hour and minute from the fields below, not from this
     * Time.
     */
    protected final Time date = new Time();
    protected int hour = 0;
    protected int minute = 0;
    /**
     * While true, getChosenDateTime returns null and both buttons show the not-set texts, whatever
     * the other fields hold.
     */
    protected boolean noDate = true;
    protected boolean allDay = true;
    private final List<DateTimeButtonsListener> listeners = new ArrayList<>();
    protected final Button dateButton;
    protected final Button timeButton;

    public DateTimeButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.date_time_buttons, this, true);
        this.dateButton = (Button)this.findViewById(R.id.DateButton);
        this.timeButton = (Button)this.findViewById(R.id.TimeButton);
        this.dateButton.setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View v) {
                DateTimeButtons.this.notifyDateClicked();
            }
        });
        this.timeButton.setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View v) {
                DateTimeButtons.this.notifyTimeClicked();
            }
        });

        // Skipped in the layout editor; at run time the buttons start on the current day, all day,
        // because allDay still holds its initial true.
        if (!this.isInEditMode()) {
            this.setDateAndTime(new Date(), this.allDay);
        }
    }
    public DateTimeButtons(Context context) {
        this(context, null);
    }
    
    public final DateTimeViewCalendarDialogFragment createDateDialog(Fragment targetFragment, int targetRequestCode, Bundle args) {
        DateTimeViewCalendarDialogFragment dateDialogFragment = new DateTimeViewCalendarDialogFragment();
        dateDialogFragment.setTargetFragment(targetFragment, targetRequestCode);
        dateDialogFragment.setArgs(args);
        dateDialogFragment.putArg("TitleTextResource", Integer.valueOf(R.string.EditTask_DueDate));
        // The date dialog gets only the stored date, while the time dialog below gets the date
        // combined with the current hour and minute.
        dateDialogFragment.setDateArguments(this.date);
        return dateDialogFragment;
    }

    public final DateTimeViewTimeDialogFragment createTimeDialog(Fragment targetFragment, int targetRequestCode, Bundle args) {
        DateTimeViewTimeDialogFragment timeDialogFragment = new DateTimeViewTimeDialogFragment();
        timeDialogFragment.setTargetFragment(targetFragment, targetRequestCode);
        timeDialogFragment.setArgs(args);
        timeDialogFragment.putArg("TitleTextResource", Integer.valueOf(R.string.EditTask_DueTime));
        timeDialogFragment.setDateArguments(this.getDateTime());
        return timeDialogFragment;
    }

    public void setTextSize(float size) {
        this.dateButton.setTextSize(size);
        this.timeButton.setTextSize(size);
    }

    /**
     * A null date clears the choice; otherwise the instant becomes a Time carrying the given
     * all-day flag.
     */
    public void setDateAndTime(Date dueDate, boolean allDay) {
        if (dueDate == null) {
            this.setDateAndTime((Time)null);
        } else {
            Time time = new Time();
            time.set(dueDate.getTime());
            time.allDay = allDay;
            this.setDateAndTime(time);
        }
    }

    /**
     * Always returns a timed value, even when allDay is set; callers that need the flag read
     * isAllDay.
     */
    public Time getDateTime() {
        Time result = new Time(this.date);
        result.allDay = false;
        result.hour = this.hour;
        result.minute = this.minute;
        return result;
    }

    public Date getChosenDateTime() {
        return this.noDate? null : new Date(TimeUtils.toMillisAllDay(this.getDateTime()));
    }

    public final boolean isAllDay() {
        return this.allDay;
    }

    public void setDateAndTime(Time dateTime) {
        if (dateTime == null) {
            this.noDate = true;

            // With no date, hour and minute still come from the default due time, or from now when
            // there is none, so a later time dialog starts from them; the date field keeps its
            // previous value.
            Date defaultDue = Task.computeDefaultDue(this.getContext());
            Time defaultDueTime = new Time();
            defaultDueTime.setToNow();
            if (defaultDue != null) {
                defaultDueTime.set(defaultDue.getTime());
            }
            this.hour = defaultDueTime.hour;
            this.minute = defaultDueTime.minute;
            this.allDay = true;
        } else {
            this.noDate = false;

            this.date.set(dateTime);
            TimeUtils.normalizeAllDay(this.date);
            this.hour = dateTime.hour;
            this.minute = dateTime.minute;
            this.allDay = dateTime.allDay;
        }

        this.updateButtons();
    }

    /**
     * A non-null time also marks the date as set and turns all-day off; null turns all-day on and
     * keeps hour and minute for a later switch back.
     */
    public final void setTimeFields(Time time) {
        if (time != null && this.noDate) {
            this.noDate = false;
        }

        this.date.allDay = time == null;
        this.allDay = time == null;

        if (time != null) {
            this.hour = time.hour;
            this.minute = time.minute;
        }

        this.updateButtons();
    }

    public final void setDateFields(Time time) {
        // Only year, month and day are copied, so a new date keeps the current time and all-day
        // setting; null marks the date as not set.
        this.noDate = (time == null);

        if (time != null) {
            this.date.year = time.year;
            this.date.month = time.month;
            this.date.monthDay = time.monthDay;
            TimeUtils.normalizeAllDay(this.date);
        }

        this.updateButtons();
    }

    private void updateButtons() {
        if (this.noDate) {
            this.dateButton.setText(R.string.DateTimeButtons_NoDateSet);
            this.timeButton.setText(R.string.DateTimeButtons_NoTimeSet);
        } else {
            this.dateButton.setText(DateUtils.formatDateTime(this.getContext(), TimeUtils.toMillisAllDay(this.date),
                                    DateUtils.FORMAT_ABBREV_MONTH |
                                    DateUtils.FORMAT_ABBREV_WEEKDAY |
                                    DateUtils.FORMAT_SHOW_WEEKDAY |
                                    DateUtils.FORMAT_SHOW_DATE));

            if (this.allDay) {
                this.timeButton.setText(R.string.DateTimeButtons_IsAllDay);
            } else {
                // Example: hour 14 and minute 5 show roughly as 2:05 PM in 12-hour mode and as
                // 14:05 when the system uses 24-hour time.
                int timeFormat = DateUtils.FORMAT_SHOW_TIME; // 12 hour
                if (DateFormat.is24HourFormat(this.getContext())) {
                    timeFormat = timeFormat | DateUtils.FORMAT_24HOUR;
                }
                // The time is formatted on the chosen day, so the label shows the clock time as
                // that day would have it.
                Time todayAtSelectedTime = new Time(this.date);
                todayAtSelectedTime.allDay = false;
                todayAtSelectedTime.hour = this.hour;
                todayAtSelectedTime.minute = this.minute;
                this.timeButton.setText(DateUtils.formatDateTime(this.getContext(), TimeUtils.toMillisAllDay(todayAtSelectedTime), timeFormat));
            }
        }

        // Runs after every setter, including the call from the constructor, when no listeners are
        // registered yet.
        this.notifyListeners();
    }

    public final void addListener(DateTimeButtonsListener listener) {
        this.listeners.add(listener);
    }

    private void notifyListeners() {
        for (DateTimeButtonsListener listener : this.listeners) {
            // getChosenDateTime is evaluated again for each listener, so every listener gets its
            // own Date object.
            listener.onDateTimeChanged(this.getChosenDateTime(), this.allDay);
        }
    }

    protected final void notifyDateClicked() {
        for (DateTimeButtonsListener listener : this.listeners) {
            listener.onDateClick();
        }
    }

    protected final void notifyTimeClicked() {
        for (DateTimeButtonsListener listener : this.listeners) {
            listener.onTimeClick();
        }
    }

    public interface DateTimeButtonsListener {
        void onDateTimeChanged(final Date newDateTime, final boolean newIsAllDay);
        void onDateClick();
        void onTimeClick();
    }
}
