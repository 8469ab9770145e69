package com.solroria.taskstodo.ui.dialog.datetime;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dialog with the month and year wheels, opened from the title of the calendar dialog.
 */
public class DateTimeViewMonthYearDialogFragment extends DateTimeViewDialogFragment {

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new DateTimeViewMonthYear(getActivity());
    }
}
