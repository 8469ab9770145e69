/*
 * Models a task repetition that recurs every N days, weeks, months or years, counted from the due
 * date or the completion date. nextDate computes the following occurrence, optionally skipping
 * dates before today. describe writes a fixed English form that parse reads back, and the two must
 * be kept in step. getLabel and getShortLabel build localized labels from string arrays indexed by
 * the unit's ordinal.
 */
package com.solroria.widget.repetition;

import android.content.Context;
import android.text.format.Time;

import com.solroria.taskstodo.R;
import com.solroria.util.StringUtils;
import com.solroria.util.TimeUtils;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CountRepetition extends Repetition {

    /**
     * The constant order matters: the label arrays and the unit wheel are indexed by ordinal.
     */
    public enum Unit {
        Days,
        Weeks,
        Months,
        Years;

        /**
         * With count 1 the trailing "s" is dropped, so Weeks gives "every week"; otherwise the
         * count is prefixed, so 3 Days gives "every 3 days".
         */
        public String describe(int count) {
            String pluralName = name();
            String unitName;
            if (count == 1) {
                unitName = pluralName.substring(0, pluralName.length() - 1);
            } else {
                unitName = count + " " + name();
            }
            return "every " + unitName.toLowerCase();
        }

    }

    /**
     * When true the next date is counted from the due date, otherwise from the completion date.
     */
    public boolean relativeToDueDate = true;
    public int count = 1;
    public Unit unit = Unit.Days;

    public CountRepetition() {
        super(false);
    }

    private CountRepetition(boolean skipRepetitionsInThePast, boolean relativeToDueDate, int count, Unit unit) {
        super(skipRepetitionsInThePast);

        this.relativeToDueDate = relativeToDueDate;
        this.count = count;
        this.unit = unit;
    }

    @Override
    public Time nextDate(Time dueDate, Time completionDate) {
        // A due-date-relative repetition has no anchor without a due date, so there is no next
        // date.
        if (relativeToDueDate && dueDate == null) {
            return null;
        }
        // With no completion date, the current time stands in as the completion.
        if (!relativeToDueDate && completionDate == null) {
            completionDate = new Time();
            completionDate.setToNow();
        }

        // Today is normalized the same way as the candidate date so that the before() test
        // compares like with like.
        Time today = new Time();
        today.setToNow();
        TimeUtils.normalizeAllDay(today);
        Time nextDate = new Time(relativeToDueDate ? dueDate : completionDate);

        // Advance at least once; when skipping, keep advancing until the date is no longer in the past
        do {
            switch (unit) {
                case Days:
                    nextDate.monthDay += count;
                    break;
                case Weeks:
                    nextDate.monthDay += count * 7;
                    break;
                // Month overflow is left for normalization to carry: month 11 plus 2 becomes month
                // 1 of the next year.
                case Months:
                    nextDate.month += count;
                    break;
                // Years are added as twelve months each and rely on the same month carry.
                case Years:
                    nextDate.month += count * 12;
                    break;
            }
            TimeUtils.normalizeAllDay(nextDate);
        } while (skipRepetitionsInThePast && nextDate.before(today));

        return nextDate;
    }

    @Override
    public String describe() {
        // The wording here is the exact text that parse strips and matches, e.g. "every 2 weeks
        // relative to due date skipping repetitions in the past".
        return unit.describe(count) + (relativeToDueDate ? " relative to due date" : " relative to completion date") + (skipRepetitionsInThePast ? " skipping repetitions in the past" : "");
    }

    @Override
    public String getLabel(Context context) {
        StringBuilder label = new StringBuilder();

        // The optional prefix and postfix resources wrap the unit text, each separated by a space
        // only when it is not empty.
        CharSequence textBefore = context.getString(R.string.CountUnit_Prefix);
        String prefix = null;
        if (textBefore != null) {
            prefix = textBefore.toString();
            prefix = StringUtils.isEmpty(prefix) ? prefix : prefix + " ";
        }
        label.append(prefix);
        // The chosen array must list its entries in enum order; the {0} placeholder in each entry
        // is replaced by count through MessageFormat.
        label.append(MessageFormat.format(context.getResources().getStringArray(relativeToDueDate ? R.array.CountUnit_Units_Relative_To_Due : R.array.CountUnit_Units_Relative_To_Completion)[unit.ordinal()], count));

        CharSequence textAfter = context.getString(R.string.CountUnit_Postfix);
        String postfix = null;
        if (textAfter != null) {
            postfix = textAfter.toString();
            postfix = StringUtils.isEmpty(postfix) ? postfix : " " + postfix;
        }
        label.append(postfix);

        return StringUtils.capitalize(label.toString());
    }

    @Override
    public String getShortLabel(Context context) {
        StringBuilder label = new StringBuilder();

        // Same lookup as getLabel, but from the very short arrays and without prefix or postfix.
        label.append(MessageFormat.format(context.getResources().getStringArray(relativeToDueDate ? R.array.CountUnit_Units_Relative_To_Due_VeryShort : R.array.CountUnit_Units_Relative_To_Completion_VeryShort)[unit.ordinal()], count));

        return StringUtils.capitalize(label.toString());
    }

    /**
     * Parses the text produced by {@link #describe()}, e.g. "every 2 weeks relative to due date".
     */
    public static CountRepetition parse(String description) {
        if (description == null) {
            return null;
        }

        // Flags are read before their phrases are removed; a missing due-date phrase makes the
        // repetition relative to the completion date.
        boolean skipRepetitionsInThePast = description.contains(" skipping repetitions in the past");
        boolean relativeToDueDate = description.contains(" relative to due date");
        description = description.replaceAll(" skipping repetitions in the past", "");
        description = description.replaceAll(" relative to due date", "");
        description = description.replaceAll(" relative to completion date", "");
        // The count group is optional, so "every day" matches with an empty count and gets count
        // 1. The unit is rebuilt as an enum name: "week" becomes "Weeks".
        Pattern p = Pattern.compile("every ([0-9]+)? ?(day|week|month|year)s?");
        Matcher m = p.matcher(description);
        if (m.matches()) {
            String countString = m.group(1);
            int count = StringUtils.isEmpty(countString) ? 1 : Integer.parseInt(countString);
            String unitString = StringUtils.capitalize(m.group(2)) + "s";

            return new CountRepetition(skipRepetitionsInThePast, relativeToDueDate, count, Unit.valueOf(unitString));
        }
        // Text that does not match the pattern yields null.
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CountRepetition) {
            CountRepetition other = (CountRepetition) obj;
            return skipRepetitionsInThePast == other.skipRepetitionsInThePast && relativeToDueDate == other.relativeToDueDate && count == other.count && unit == other.unit;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Only count is hashed; objects that are equal share a count, so this stays consistent
        // with equals.
        return count;
    }

}
