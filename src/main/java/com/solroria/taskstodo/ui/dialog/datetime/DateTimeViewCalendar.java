/*
 * Wraps the calendar grid in a header with previous-month, month-title and next-month buttons. The
 * selected date lives in the core grid: setDateTime and getDateTime pass through to it, and this
 * class keeps the title in step and forwards the core's change notices. The previous and next
 * buttons move the date by one month and wrap within the years 1990 to 2035, and the title button
 * asks the owning dialog fragment to open a month and year picker. The date and the displayed
 * month are saved and restored as milliseconds.
 */
package com.solroria.taskstodo.ui.dialog.datetime;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.solroria.taskstodo.R;
import com.solroria.util.TimeUtils;

import java.util.HashMap;
import java.util.Map;

public class DateTimeViewCalendar extends DateTimeView<DateTimeViewCalendar> {

    protected DateTimeViewCalendarCore core;
    protected ImageButton previousButton;
    protected Button currentButton;
    protected ImageButton nextButton;

    /**
     * Set by the owning dialog fragment; while null the title button does nothing.
     */
    protected DateTimeViewCalendarDialogFragment calendarFragment = null;
    /**
     * Title resource handed on to the month and year dialog; 0 until setTitle is called.
     */
    protected int titleResource = 0;

    public DateTimeViewCalendar(Context context) {
        super(context, R.layout.date_time_view_calendar);
        this.initViews();
    }

    public DateTimeViewCalendar(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.date_time_view_calendar);
        this.initViews();
    }

    public void setCalendarFragment(DateTimeViewCalendarDialogFragment calendarFragment) {
        this.calendarFragment = calendarFragment;
    }

    private void initViews() {
        this.setId(R.id.Calendar);

        this.core = (DateTimeViewCalendarCore)this.findViewById(R.id.DateView_DateViewCalendarCore);

        this.previousButton = (ImageButton)this.findViewById(R.id.DateView_Previous);
        this.currentButton = (Button)this.findViewById(R.id.DateView_Current);
        this.nextButton = (ImageButton)this.findViewById(R.id.DateView_Next);

        // Change notices from the grid are re-sent to this view's own listeners.
        this.core.addListener(new DateTimeViewListener<DateTimeViewCalendarCore>() {
            @Override
            public final void onDateChanged() {
                DateTimeViewCalendar.this.notifyDateChanged();
            }
        });

        this.previousButton.setLongClickable(false);
        this.nextButton.setLongClickable(false);

        this.previousButton.setImageDrawable(this.getButtonDrawable(this.previousButton));
        this.previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                Time monthAndYear = new Time(DateTimeViewCalendar.this.getDateTime());
                --monthAndYear.month;
                // Example: stepping back from January gives month -1, which normalization turns
                // into December of the year before; from January 1990 that year is 1989, so it is
                // set to 2035 and the result is December 2035.
                TimeUtils.normalizeAllDay(monthAndYear);
                // Wrap around to the last supported year
                if (monthAndYear.year < 1990) {
                    monthAndYear.year = 2035;
                    TimeUtils.normalizeAllDay(monthAndYear);
                }
                DateTimeViewCalendar.this.setDateTime(monthAndYear);
            }
        });

        this.currentButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (DateTimeViewCalendar.this.calendarFragment != null) {
                    DateTimeViewCalendar.this.calendarFragment.showMonthYearDialog();
                }
            }
        });

        this.nextButton.setImageDrawable(this.getButtonDrawable(this.nextButton));
        this.nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                Time monthAndYearTime = new Time(DateTimeViewCalendar.this.getDateTime());
                ++monthAndYearTime.month;
                // Example: from December 2035 the month becomes 12, which normalizes to January
                // 2036 and then wraps to January 1990.
                TimeUtils.normalizeAllDay(monthAndYearTime);
                // Wrap around to the first supported year
                if (monthAndYearTime.year > 2035) {
                    monthAndYearTime.year = 1990;
                    TimeUtils.normalizeAllDay(monthAndYearTime);
                }
                DateTimeViewCalendar.this.setDateTime(monthAndYearTime);
            }
        });
    }

    public void setTitle(int titleResource) {
        this.titleResource = titleResource;
    }

    @Override
    public final void updateLayoutForScreen() {
        if (this.core != null) {
            this.core.updateLayoutForScreen();
        }

        super.updateLayoutForScreen();
    }

    private void updateTitle(Time dateTime) {
        String title;
        if (dateTime == null) {
            title = this.getContext().getString(R.string.DateViewContainer_NoDate);
        } else {
            Context context = this.getContext();
            Time monthYear = new Time(dateTime);
            // For all-day values the clock fields are zeroed before conversion, as only month and
            // year are shown.
            if (monthYear.allDay) {
                monthYear.hour = 0;
                monthYear.minute = 0;
                monthYear.second = 0;
            }
            // Passing true ignores the stored daylight-saving flag and lets the conversion work it
            // out.
            long millis = monthYear.toMillis(true);
            int flags = DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR;
            title = DateUtils.formatDateTime(context, millis, flags);
        }

        this.currentButton.setText(title);
    }

    /**
     * Keyed by button, so each button's state drawable is built once and reused.
     */
    private final Map<View, StateBitmapDrawable> drawableCache = new HashMap<>();
    private Drawable getButtonDrawable(ImageView button) {
        StateBitmapDrawable stateBitmapDrawable = this.drawableCache.get(button);
        if (stateBitmapDrawable == null) {
            Drawable src = button.getDrawable();

            Drawable bg = this.getContext().getResources().getDrawable(android.R.drawable.btn_default);

            // Combines the button's own icon with the platform's default button background.
            stateBitmapDrawable = new StateBitmapDrawable(src, bg, null);
            this.drawableCache.put(button, stateBitmapDrawable);
        }

        return stateBitmapDrawable;
    }

    @Override
    public void setDateTime(Time dateTime) {
        // The title uses the copy, while the core receives the argument as given, null included.
        Time effectiveDate = TimeUtils.copyOrNow(dateTime);
        this.core.setDateTime(dateTime);
        this.updateTitle(effectiveDate);
    }

    @Override
    public Time getDateTime() {
        return this.core.getDateTime();
    }

    @Override
    public int getDeleteResourceId() {
        return this.core.getDeleteResourceId();
    }
    
    /**
     * Keeps the day and time of the current selection and replaces only month and year before
     * applying it through setDateTime.
     */
    public void setMonthYear(Time monthAndYear) {
        Time dateTime = this.getDateTime();
        dateTime.month = monthAndYear.month;
        dateTime.year = monthAndYear.year;
        
        this.setDateTime(dateTime);
    }

    public Time getDisplayedMonth() {
        return this.core.getDisplayedMonth();
    }

    public void setDisplayedMonth(Time displayedMonth) {
        this.core.setDisplayedMonth(displayedMonth);
    }

    /**
     * Holds the selected date and the displayed month as milliseconds; both are written and read
     * in the same order.
     */
    private static class SavedState extends BaseSavedState {
        protected final long dateMillis;
        protected final long monthMillis;

        protected SavedState(Parcelable superState, long dateMillis, long monthMillis) {
            super(superState);
            this.dateMillis = dateMillis;
            this.monthMillis = monthMillis;
        }

        protected SavedState(Parcel in) {
            super(in);

            this.dateMillis = in.readLong();
            this.monthMillis = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeLong(this.dateMillis);
            out.writeLong(this.monthMillis);
        }


        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override public final SavedState createFromParcel(Parcel in) { return new SavedState(in); }
            @Override public final SavedState[] newArray(int size) { return new SavedState[size]; }
        };
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Both values use toMillis(true), the same conversion the title uses.
        return new SavedState(superState, this.getDateTime().toMillis(true), this.getDisplayedMonth().toMillis(true));
    }
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state written by onSaveInstanceState above.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        Time date = new Time();
        date.set(ss.dateMillis);
        // The date is applied first and the displayed month after it, and the title is recomputed
        // from the displayed month, so the view comes back on the month that was on screen rather
        // than the month of the selected date.
        this.setDateTime(date);

        Time displayedMonth = new Time();
        displayedMonth.set(ss.monthMillis);
        this.setDisplayedMonth(displayedMonth);
        this.updateTitle(displayedMonth);
    }
}
