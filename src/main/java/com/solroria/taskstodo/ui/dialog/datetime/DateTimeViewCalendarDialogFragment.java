/*
 * Dialog fragment whose content is a calendar date view linked back to this fragment, so the
 * calendar's title button can open a month and year picker on top of it. That picker reports back
 * here under request code 12, which changes the calendar's month and year; any other request code
 * is handled by the parent class.
 */
package com.solroria.taskstodo.ui.dialog.datetime;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solroria.dialog.ALSDialogFragment;

public class DateTimeViewCalendarDialogFragment extends DateTimeViewDialogFragment {

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DateTimeViewCalendar dateView = new DateTimeViewCalendar(this.getActivity());
        dateView.setTitle(this.getTitleTextResource());
        dateView.setCalendarFragment(this);

        return dateView;
    }

    public final void showMonthYearDialog() {
        DateTimeViewMonthYearDialogFragment monthYearDialogFragment = new DateTimeViewMonthYearDialogFragment();
        monthYearDialogFragment.setTargetFragment(this, 12);
        // The picker gets the same title resource as the calendar and starts on the calendar's
        // current date.
        monthYearDialogFragment.putArgs(
            new Object[]{"TitleTextResource", Integer.valueOf(((DateTimeViewCalendar)this.rootView).titleResource)}
        );
        monthYearDialogFragment.setDateArguments(((DateTimeViewCalendar)this.rootView).getDateTime());
        monthYearDialogFragment.showForTarget();
    }

    @Override
    public final void onDialogPositive(ALSDialogFragment fragment, int targetRequestCode) {
        switch (targetRequestCode) {
            case 12: {
                View view = fragment.getRootView();
                if (view instanceof DateTimeView<?>) {
                    DateTimeView<?> dtv = (DateTimeView<?>) view;
                    ((DateTimeViewCalendar)this.rootView).setMonthYear(dtv.getDateTime());
                }
                // Only the month and year picker is dismissed here; this date dialog stays open so
                // a day can still be picked.
                fragment.dismiss();

                break;
            }
            default: {
                super.onDialogPositive(fragment, targetRequestCode);

                break;
            }
        }
    }
}
