package com.solroria.taskstodo.ui.dialog.datetime;

/**
 * Told when the date of a DateTimeView changes. T is the view type that reports it.
 */
public interface DateTimeViewListener<T> {
    void onDateChanged();
}
