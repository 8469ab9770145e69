package com.solroria.taskstodo.ui.dialog.datetime;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dialog with the hour and minute wheels. Its negative button reads "all day".
 */
public class DateTimeViewTimeDialogFragment extends DateTimeViewDialogFragment {

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new DateTimeViewTime(getActivity());
    }
}
