/*
 * Base for the date and time picker views: it inflates the layout a subclass names, wires the
 * optional Now and Tomorrow buttons to the subclass's setDateTime, and relays change notices to
 * registered listeners. Subclasses supply the value itself and call notifyDateChanged when it
 * changes.
 */
package com.solroria.taskstodo.ui.dialog.datetime;

import android.content.Context;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solroria.taskstodo.R;
import com.solroria.util.ScreenUtils;
import com.solroria.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * DTV is the concrete subclass type, so listeners are typed to the view that notifies them.
 */
public abstract class DateTimeView<DTV extends DateTimeView<?>> extends LinearLayout {

    protected Button setNowButton;
    protected Button setTomorrowButton;
    protected ViewGroup setPanel;
    private final List<DateTimeViewListener<DTV>> listeners = new ArrayList<>();

    public DateTimeView(Context context, AttributeSet attrs, int viewId) {
        super(context, attrs);
        this.initView(viewId);
    }

    public DateTimeView(Context context, int viewId) {
        super(context);
        this.initView(viewId);
    }

    private void initView(int viewId) {
        this.setOrientation(LinearLayout.VERTICAL);

        int minimumWidth = 280; // as DIPs
        // 280 dp converted to pixels, e.g. 420 px at density 1.5.
        this.setMinimumWidth((int) (minimumWidth * ScreenUtils.getDensity(this.getContext())));

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(viewId, this, true);

        this.setPanel = (ViewGroup) this.findViewById(R.id.DateView_SetPanel);

        this.setNowButton = (Button)this.findViewById(R.id.DateView_Set_Now);
        this.setTomorrowButton = (Button)this.findViewById(R.id.DateView_Set_Tomorrow);

        // Both buttons are looked up by id and may be absent from a subclass layout, hence the
        // null checks.
        if (this.setNowButton != null) {
            this.setNowButton.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    Time now = TimeUtils.now();
                    DateTimeView.this.setDateTime(now);
                }
            });
        }

        if (this.setTomorrowButton != null) {
            this.setTomorrowButton.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    Time tomorrow = TimeUtils.now();
                    // After normalizing, an overflowing day carries into the next month, so the
                    // last day of a month steps to the first day of the next.
                    ++tomorrow.monthDay;
                    TimeUtils.normalizeAllDay(tomorrow);
                    DateTimeView.this.setDateTime(tomorrow);
                }
            });
        }
    }

    public void updateLayoutForScreen() {
        if (this.setPanel != null) {
            // Example: in landscape, 640 px at density 2.0 is 320 dp and hides the panel, while
            // 720 px is exactly 360 dp and keeps it.
            if (ScreenUtils.isLandscape(this.getContext()) && ScreenUtils.getScreenHeight(this.getContext()) / ScreenUtils.getDensity(this.getContext()) < 360) {
                this.setPanel.setVisibility(GONE);
            } else {
                this.setPanel.setVisibility(VISIBLE);
            }
        }
    }
    
    public void setSetPanelVisibility(int visibility) {
        if (this.setPanel != null)
            this.setPanel.setVisibility(visibility);
    }

    public final void addListener(DateTimeViewListener<DTV> listener) {
        // Null listeners are dropped here, so notifyDateChanged needs no null check.
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    protected final void notifyDateChanged() {
        for (DateTimeViewListener<DTV> listener : this.listeners) {
            listener.onDateChanged();
        }
    }

    public abstract void setDateTime(Time date);
    public abstract Time getDateTime();
    public abstract int getDeleteResourceId();
}
