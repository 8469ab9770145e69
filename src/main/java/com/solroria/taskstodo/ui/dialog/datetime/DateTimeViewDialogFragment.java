/*
 * Base dialog for the date and time views: it carries the starting date in its arguments, hands it
 * to the DateTimeView it inflates, and shows or hides the negative button as that view asks.
 * setDateArguments has to be called before the view is created for the date to reach it; without a
 * date the view receives null.
 */
package com.solroria.taskstodo.ui.dialog.datetime;

import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solroria.dialog.ALSDialogFragment;

public abstract class DateTimeViewDialogFragment extends ALSDialogFragment
{
    public DateTimeViewDialogFragment()
    {
        setOkCancelButtons();
    }

    /**
     * The date goes in as milliseconds plus a separate all-day flag, because Time.set(long) gives
     * a value that is not all-day.
     */
    public final void setDateArguments(Time t)
    {
        if (t != null)
        {
            // toMillis(true) ignores the daylight-saving flag when converting.
            putArg("Date", t.toMillis(true));
            putArg("DateIsAllDay", t.allDay);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Only a root that is a DateTimeView gets the date and the button setup; any other view is
        // returned unchanged.
        if (v instanceof DateTimeView)
        {
            DateTimeView dtv = ((DateTimeView) v);
            Time t = null;
            if (getArguments().containsKey("Date"))
            {
                long d = getArguments().getLong("Date");
                t = new Time();
                t.set(d);
                t.allDay = getArguments().getBoolean("DateIsAllDay");
            }

            dtv.setDateTime(t);

            if (negativeButton != null)
            {
                int deleteId = dtv.getDeleteResourceId();
                // A nonzero ID both labels and shows the button; zero hides it, as the calendar
                // and month-year views return.
                if (deleteId != 0)
                {
                    negativeButton.setText(deleteId);
                    negativeButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    negativeButton.setVisibility(View.GONE);
                }
            }
        }
        return v;
    }

    @Override
    public final void onViewsBound()
    {
        super.onViewsBound();

        View v = getRootView();
        // Runs after the views are bound so the view can adjust its layout to the screen.
        if (v instanceof DateTimeView)
        {
            ((DateTimeView) v).updateLayoutForScreen();
        }
    }
}
