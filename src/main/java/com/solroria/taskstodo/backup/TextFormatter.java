/*
 * Static helpers that turn task data into padded or indented plain text: a right-aligned resource
 * label, localized date or date-time strings, a category-and-title label padded to a width, and
 * text with an indent added to each line.
 */
package com.solroria.taskstodo.backup;

import android.content.Context;
import android.text.format.DateUtils;

import com.solroria.taskstodo.database.Task;
import com.solroria.util.Joiner;
import com.solroria.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class TextFormatter {
    private final static int DATE_FORMAT_FLAGS =
            DateUtils.FORMAT_SHOW_DATE |
            DateUtils.FORMAT_SHOW_WEEKDAY |
            DateUtils.FORMAT_SHOW_YEAR |
            DateUtils.FORMAT_ABBREV_ALL |
            DateUtils.FORMAT_NUMERIC_DATE
            ;

    public static String padResource (final Context ctx, final int resId) {
        // Line breaks and hyphens are removed before the length is measured.
        final CharSequence text  = ctx.getString (resId).replaceAll ("\\n|\\r|-", "");
        final StringBuilder sb = new StringBuilder (Math.max(25, text == null ? 0 : text.length()));
        // Pads on the left to 25 characters, so a 10-character label gets 15 leading spaces;
        // longer text goes negative here and is kept whole.
        final int spaces = 25 - (text == null ? 0 : text.length());
        for (int i = 0; i < spaces; i++)
            sb.append (' ');
        sb.append (text == null ? "" : text);
        return sb.toString();
    }

    public static String formatDateTime (final Context ctx, final Date dt, final Boolean dateOnly) {
        final StringBuilder sb = new StringBuilder();
        if (dt != null) {
            // A null date gives an empty string; time is added unless dateOnly is true, and null
            // counts as false.
            sb.append (DateUtils.formatDateTime (ctx, dt.getTime(), DATE_FORMAT_FLAGS | (dateOnly != null && dateOnly ? 0 : DateUtils.FORMAT_SHOW_TIME)));
        }
        while (sb.length() < 0) {
            sb.append  (' ');
        }
        return sb.toString();
    }

    /** The due date, without time for an all-day due; "" for no due date. */
    public static CharSequence formatDueDate (final Context ctx, final Date due, final boolean allDay) {
        // allDay is passed as dateOnly, so all-day dues show the date alone.
        return formatDateTime (ctx, due, allDay);
    }

    /**
     * Pads with trailing spaces up to width; a longer label is not cut.
     */
    public static String formatTaskLabel (final Task task, final int width) {
        final StringBuilder sb = new StringBuilder();
        sb.append (task.getCategoryName() + " / " + task.getTitle());
        while (sb.length() < width) {
            sb.append (' ');
        }
        return sb.toString();
    }

    public static String indentLines (final String str) {
        String res;
        if (str == null) {
            res = "";
        } else {
            final String indent = StringUtils.repeat(" ", "", 4);
            final List<String> lines = new ArrayList<String>();
            // Runs of line breaks count as a single break, so "a\n\nb" gives the two lines a and
            // b, each with the indent, and blank lines are dropped.
            for (final String line : str.split ("((\\n\\r)|(\\n)|(\\r))+")) {
                lines.add (indent + line);
            }
            res = Joiner.join (lines, "\n");
        }
        return res;
    }
}
