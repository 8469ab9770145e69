/*
 * Runs a calendar date picker as a standalone activity that takes a day number from its starting
 * intent and hands the picked day back in that same intent. onCreate seeds the dialog with that
 * day, or with today, and presets a cancelled result. The dialog callbacks below then overwrite
 * the result and finish the activity, so every way of closing the dialog also closes the activity.
 */
package com.solroria.taskstodo.ui.dialog.datetime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solroria.dialog.ALSDialogFragment;
import com.solroria.dialog.DialogListener;
import com.solroria.taskstodo.R;
import com.solroria.util.TimeUtils;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CalendarActivity extends SherlockFragmentActivity implements DialogListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        super.onCreate(savedInstanceState);

        Time now = new Time();
        now.setToNow();
        Intent intent = getIntent();
        if (intent != null) {
            // Integer.MIN_VALUE marks an absent extra, so without one the dialog opens on today.
            int julianDay = intent.getIntExtra("com.lionscribe.hebdate.julian_day", Integer.MIN_VALUE);
            if (julianDay != Integer.MIN_VALUE) {
                now.setJulianDay(julianDay);
            }
            // Presetting the cancelled result means neutral, dismiss and cancel, which only call
            // finish, still return the starting intent.
            setResult(Activity.RESULT_CANCELED, intent);
        }

        DateTimeViewCalendarDialogFragment dialogFragment = new DateTimeViewCalendarDialogFragment();
        dialogFragment.setTargetFragment(null, 8192);
        dialogFragment.putArg("TitleTextResource", Integer.valueOf(R.string.EditTask_DueDate));
        dialogFragment.setDateArguments(now);
        dialogFragment.show(getSupportFragmentManager());
    }

    @Override
    public final void onDialogPositive(ALSDialogFragment fragment, int targetRequestCode) {
        if (fragment.getRootView() instanceof DateTimeView) {
            Time time = ((DateTimeView<?>) fragment.getRootView()).getDateTime();
            GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            TimeUtils.normalizeAllDay(time);
            // Noon in GMT, read back with a zero offset, leaves half a day of margin on either
            // side of the day boundary, so the day number is the chosen day.
            calendar.set(time.year, time.month, time.monthDay, 12, 0);
            int julianDay = Time.getJulianDay(calendar.getTimeInMillis(), 0L);
            Intent intent = this.getIntent();
            intent.putExtra("com.lionscribe.hebdate.julian_day", julianDay);
            intent.putExtra("com.lionscribe.hebdate.api_version", 1);
            this.setResult(Activity.RESULT_OK, intent);
        }

        this.finish();
    }

    @Override
    public final void onDialogNegative(ALSDialogFragment fragment, int targetRequestCode) {
        // Unlike the other closing paths, negative reports RESULT_FIRST_USER instead of a cancel.
        this.setResult(Activity.RESULT_FIRST_USER, this.getIntent());
        this.finish();
    }

    @Override
    public final void onDialogNeutral(ALSDialogFragment fragment) {
        this.finish();
    }

    @Override
    public final void onDialogDismissed() {
        this.finish();
    }

    @Override
    public final void onDialogCancelled() {
        this.finish();
    }
}
