package com.solroria.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class TimeUtils {

    /**
     * Always returns a new Time; null yields the current time.
     */
    public static Time copyOrNow(final Time copyFrom) {
        final Time time;
        if (copyFrom != null) {
            time = new Time(copyFrom);
        } else {
            time = new Time();
            time.setToNow();
        }
        return time;
    }

    /**
     * Get the first day of the week that contains the first day of the month of the specified
     * time.
     * <p>
     * <b>Note:</b> This function normalizes field <tt>monthDay</tt> of the copied value
     * 
     * @param now Current date
     * @param firstDayOfWeek First day of week that you are interested in
     * @return A copy of the first day of week
     */
    public static Time getFirstDayOfWeekInMonth(final Time now, final int firstDayOfWeek) {
        // Works on a copy. firstDayOfWeek is 1-based against weekDay (1 matches 0, Sunday) and
        // must be 1 to 7, otherwise the loop never ends.
        final Time d = new Time(now);
        d.monthDay = 1;
        normalizeAllDay(d);
        // Example: if the 1st is a Wednesday (weekDay 3) and firstDayOfWeek is 2, this steps back
        // to the Monday two days earlier, in the previous month.
        while (firstDayOfWeek - 1 != d.weekDay) {
            --d.monthDay;
            normalizeAllDay(d);
        }
        return d;
    }

    /**
     * Normalize this date. For allDay events, sets <tt>hours</tt>, <tt>minutes</tt> and
     * <tt>seconds</tt> to 0.
     * 
     * @param date Date to normalize
     * @return the UTC milliseconds since the epoch. Might not be valid (allDay events, or fields
     *         are not normalized), then -1 is returned.
     */
    public static long normalizeAllDay(final Time date) {
        // Clearing the time first keeps all-day values at midnight.
        if (date.allDay) {
            date.hour = 0;
            date.minute = 0;
            date.second = 0;
        }
        return date.normalize(true);
    }

    /**
     * Convert this date into millis. For allDay events, sets <tt>hours</tt>,
     * <tt>minutes</tt> and <tt>seconds</tt> to 0.
     * 
     * @param date Date to convert
     * @return the UTC milliseconds since the epoch. Might not be valid (fields are not normalized),
     *         then -1 is returned.
     */
    public static long toMillisAllDay(final Time date) {
        if (date.allDay) {
            date.hour = 0;
            date.minute = 0;
            date.second = 0;
        }
        return date.toMillis(true);
    }

    /**
     * Get current time
     * 
     * @return Time instance filled with current time
     */
    public static Time now() {
        final Time d = new Time();
        d.setToNow();
        return d;
    }

    /**
     * Get normalised (excluding empty last element) list of month names
     * 
     * @return Strings with names of month.
     */
    public static String[] getMonthNames() {
        // Month arrays can carry an empty trailing entry (13 for Gregorian); empty names are
        // dropped.
        final String[] sourceMonthNames = new DateFormatSymbols().getMonths();
        final List<String> months = new ArrayList<String>();
        for (final String m : sourceMonthNames) {
            if (!StringUtils.isEmpty(m)) {
                months.add(m);
            }
        }
        return months.toArray(new String[months.size()]);
    }

    /**
     * Convert given date to Time with default impl of Time.set(Date)
     * 
     * @param date Date to convert.
     * @return Converted date with normalized fields
     */
    public static Time fromDate(final Date date) {
        if (null == date) {
            return null;
        }
        final Time res = new Time();
        // Set from milliseconds in the default time zone; normalizing fills weekDay and yearDay.
        res.set(date.getTime());
        normalizeAllDay(res);
        return res;
    }

    /**
     * @return long (ms) - last moment of day before current day
     */
    public static long getLastMillisOfYesterday() {
        final Time d = new Time();
        d.setToNow();
        // Midnight at the start of today; one millisecond less is the last moment of yesterday.
        d.set(0, 0, 0, d.monthDay, d.month, d.year);
        return normalizeAllDay(d) - 1;
    }

    /**
     * @return long (ms) - last moment of current day
     */
    public static long getEndOfToday() {
        final Time d = new Time();
        d.setToNow();
        // Hour 24 normalizes to midnight of the next day, so one millisecond less is 23:59:59.999
        // today.
        d.set(0, 0, 24, d.monthDay, d.month, d.year);
        return normalizeAllDay(d) - 1;
    }

    /**
     * Use date to change time. However if date is null, then do not change due.
     * 
     * @param dueTo Original due date
     * @param dueDate Due date that can be null.
     * @return Merged date.
     */
    public static Date mergeDateTime(final Date dueTo, final Date dueDate) {
        // check nulls
        if (dueTo == null && dueDate == null) {
            return null;
        }
        if (dueTo == null) {
            return dueDate;
        }
        if (dueDate == null) {
            return dueTo;
        }
        // if not null, join date
        final Time merged = fromDate(dueTo);
        final Time timeOfDay = fromDate(dueDate);
        // The date comes from dueTo and the time of day from dueDate. Example: day A 08:00 with
        // day B 17:30:15.250 gives day A 17:30:15.250.
        merged.hour = timeOfDay.hour;
        merged.minute = timeOfDay.minute;
        merged.second = timeOfDay.second;
        // convert into millis
        final long mil = toMillisAllDay(merged);

        // Time holds whole seconds only, so dueDate's milliseconds are added back.
        return new Date(mil + dueDate.getTime() % DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * Formats the given time in RFC 3339 format.
     * 
     * @param date in milliseconds
     * @return Date encoded in RFC 3339 format
     */
    public static String formatRfc3339(final long date) {
        final Time time = new Time(Time.TIMEZONE_UTC);
        time.set(date);
        // false writes the full date and time, not the date alone.
        return time.format3339(false);
    }

    /**
     * Parse timestamp in RFC 3339 format.
     * 
     * @param timestamp The timestamp to parse
     * @return Parsed time or null if timestamp is null
     */
    public static Time parseRfc3339(final String timestamp) {
        if (timestamp == null) return null;
        final Time time = new Time();
        // Only null input returns null; malformed text makes parse3339 throw.
        time.parse3339(timestamp);
        return time;
    }

    public static Date parseRfc3339ToDate(final String timestamp) {
        final Time time = parseRfc3339(timestamp);
        return time == null ? null : new Date(time.toMillis(true));
    }


    public static CharSequence formatDateOrText(
            final Context context,
            final Date date,
            final Integer nullTextResId) {
        if (date == null) {
            // With no date, shows the given text resource, or an empty string if none is given.
            return nullTextResId == null ? "" : context.getText(nullTextResId);
        } else {
            return DateUtils.formatDateTime(
                    context,
                    date.getTime(),
                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NUMERIC_DATE
                            | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        }
    }

}
