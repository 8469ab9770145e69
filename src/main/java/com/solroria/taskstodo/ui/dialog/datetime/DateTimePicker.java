/*
 * Launches an external date-picking activity, if one is installed, for a given Time value. The
 * date is turned into a GMT noon instant and sent both as a Julian day number and as epoch
 * milliseconds, with a fixed allowed range from 1990 to 2035 and two button labels. The result
 * goes to the fragment when one is given, otherwise to the activity, under request code 8192.
 */
package com.solroria.taskstodo.ui.dialog.datetime;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.text.format.Time;

import com.solroria.taskstodo.R;
import com.solroria.util.TimeUtils;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public final class DateTimePicker
{
    public static void startDatePicker(Activity parentActivity, Fragment datePickerEventReceiver, Time date)
    {
        final Intent datePickerIntent = new Intent(Intent.ACTION_PICK);
        datePickerIntent.setType("text/datetime");

        final PackageManager packageManager = parentActivity.getPackageManager();
        // Only activities that answer ACTION_PICK for the type "text/datetime" in the default
        // category are found.
        List<ResolveInfo> datePickers = packageManager.queryIntentActivities(datePickerIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // With no matching activity the method returns without doing anything, so the caller gets
        // neither a result nor an error.
        if (datePickers.size() > 0)
        {
            // A date picker is available; its result is delivered via onActivityResult()

            GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            TimeUtils.normalizeAllDay(date);
            // Noon in GMT keeps the instant well inside the chosen calendar day, so the Julian day
            // computed with a zero offset names that same day; months are zero-based, as in Time.
            calendar.set(date.year, date.month, date.monthDay, 12, 0); // add the date that we have
            datePickerIntent.putExtra("com.lionscribe.hebdate.julian_day", Time.getJulianDay(calendar.getTimeInMillis(), 0));
            datePickerIntent.putExtra("epoch", calendar.getTimeInMillis());
            // Only year, month and day change here; the hour stays at 12 from the earlier set, so
            // both range bounds are noon instants too. Month 0 is January and 11 is December.
            calendar.set(1990, 0, 1); // allow dates from 1990
            datePickerIntent.putExtra("com.lionscribe.hebdate.earliest_julian_day", Time.getJulianDay(calendar.getTimeInMillis(), 0));
            calendar.set(2035, 11, 31); // to 2035
            datePickerIntent.putExtra("com.lionscribe.hebdate.latest_julian_day", Time.getJulianDay(calendar.getTimeInMillis(), 0));
            datePickerIntent.putExtra("com.lionscribe.hebdate.button_text_ok", parentActivity.getString(android.R.string.ok));
            datePickerIntent.putExtra("com.lionscribe.hebdate.button_text_custom_one", parentActivity.getString(R.string.noDueDate));

            // Starting from the fragment sends the result to the fragment's own onActivityResult;
            // the activity is the fallback.
            if (datePickerEventReceiver != null)
            {
                datePickerEventReceiver.startActivityForResult(datePickerIntent, 8192);
            }
            else
            {
                parentActivity.startActivityForResult(datePickerIntent, 8192);
            }
        }
    }
}
