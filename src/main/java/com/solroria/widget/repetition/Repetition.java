package com.solroria.widget.repetition;

import android.content.Context;
import android.text.format.Time;

/**
 * A rule that gives the next date of a repeating task. Its text form comes from describe() and is
 * read back by CountRepetition.parse.
 */
public abstract class Repetition {

    /** When set, dates before today are skipped. */
    public boolean skipRepetitionsInThePast;

    protected Repetition(boolean skipRepetitionsInThePast) {
        this.skipRepetitionsInThePast = skipRepetitionsInThePast;
    }

    /** The date after the due or completion date, or null when there is none. */
    public abstract Time nextDate(Time dueDate, Time completionDate);

    public abstract String describe();

    public abstract String getLabel(Context context);

    public abstract String getShortLabel(Context context);
}
