/*
 * A picker view for choosing how long before a due date/time an alarm fires, using three cyclic
 * wheels for days (0–100), hours (0–23) and minutes (0–59), plus text views for the due value and
 * the resulting alarm time. Each wheel change, setMinutes and setDateTime lead into
 * updateResultingTime. That method folds the wheels into one minute count, writes the relative
 * text, computes the trigger time with TaskAlarm.computeTriggerTime and then calls
 * notifyDateChanged. initViews must look up every view before it seeds the wheels, because seeding
 * already writes to the text views.
 */
package com.solroria.taskstodo.alarm.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.alarm.TaskAlarm;
import com.solroria.taskstodo.ui.AlarmButton;
import com.solroria.taskstodo.ui.dialog.datetime.DateTimeView;
import com.solroria.util.ScreenUtils;
import com.solroria.util.TimeUtils;

import java.util.Date;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * DateTimeView with extended functionality to manage timeRelativeToDue alarm.
 * 
 * @see DateTimeView parent class.
 *
 */
public class DateTimeViewRelativeAlert extends DateTimeView<DateTimeViewRelativeAlert>
{
	protected WheelView dayWheel;
	protected WheelView hourWheel;
	protected WheelView minuteWheel;
	protected TextView relativeAlarmView;
	protected TextView dueLabel;
	protected TextView dueValue;
	protected TextView resultingAlarmTimeLabel;
	protected TextView resultingAlarmTimeView;
	
	/**
	 * Total offset before due in minutes; 10 is the starting value that initViews pushes into the
	 * wheels.
	 */
	private int minutes = 10;
	/**
	 * Due time being edited; null shows the no-due-date text and gives no resulting alarm time.
	 */
	private Time dateTime = null;

	public DateTimeViewRelativeAlert(final Context context)
	{
		super(context, R.layout.date_time_view_relative_alarm);
		initViews();
	}

	public DateTimeViewRelativeAlert(final Context context, AttributeSet attrs)
	{
		super(context, attrs, R.layout.date_time_view_relative_alarm);
		initViews();
	}

	private void initViews()
	{
		dayWheel = (WheelView) findViewById(R.id.Day);
		dayWheel.setCyclic(true);
        dayWheel.setViewAdapter(new NumericWheelAdapter(getContext(), 0, 100));
        // Changing listeners fire while a wheel turns; callbacks that report the same value are
        // skipped, so nothing is recomputed needlessly.
        dayWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				if (oldValue != newValue) updateResultingTime();
			}
		});

		hourWheel = (WheelView) findViewById(R.id.Hour);
		hourWheel.setCyclic(true);
        hourWheel.setViewAdapter(new NumericWheelAdapter(getContext(), 0, 23));
        hourWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				if (oldValue != newValue) updateResultingTime();
			}
		});

		minuteWheel = (WheelView) findViewById(R.id.Minute);
		minuteWheel.setCyclic(true);
        minuteWheel.setViewAdapter(new NumericWheelAdapter(getContext(), 0, 59, "%02d"));
        minuteWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				if (oldValue != newValue) updateResultingTime();
			}
		});
		
		relativeAlarmView = (TextView) findViewById(R.id.RelativeAlarm);
		dueLabel = (TextView) findViewById(R.id.DueLabel);
		dueValue = (TextView) findViewById(R.id.Due);
		resultingAlarmTimeLabel = (TextView) findViewById(R.id.ResultingAlarmTimeLabel);
		resultingAlarmTimeView = (TextView) findViewById(R.id.ResultingAlarmTime);
		
		// Runs last because setMinutes and setDateTime both call updateResultingTime, which writes
		// to every text view looked up above.
		setMinutes(minutes);
		setDateTime(dateTime);
	}

	protected final void updateResultingTime()
	{
		int days = dayWheel.getCurrentItem();
		int hours = hourWheel.getCurrentItem();
		int minutes = minuteWheel.getCurrentItem();
		
		// The local minutes shadows the field. For example, 1 day, 2 hours and 5 minutes gives
		// 1440 + 120 + 5 = 1565.
		this.minutes = 24*60*days + 60*hours + minutes;
		
		relativeAlarmView.setText(AlarmButton.formatRelative(getContext(), days, hours, minutes));
		
		// For an all-day due, computeTriggerTime replaces the time of day with the configured
		// all-day reminder time before subtracting the offset.
		final Date dueDateTime = (dateTime == null) ? null : new Date(TimeUtils.toMillisAllDay(dateTime));
		final Boolean isDueDateTimeAllDay = (dateTime != null) ? dateTime.allDay : null;
		final Date triggerTime = TaskAlarm.computeTriggerTime(getContext(), dueDateTime, isDueDateTimeAllDay, this.minutes);
		resultingAlarmTimeView.setText(
				(triggerTime == null) ? 
						getContext().getString(R.string.EditTask_Alarm_NoDueDate) :
						DateUtils.formatDateTime(getContext(), triggerTime.getTime(), 
								(ScreenUtils.isSmallLayout(getContext()) ? 0 : DateUtils.FORMAT_SHOW_WEEKDAY) | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
		);
		
		notifyDateChanged();
	}
	
	@Override
	public final void updateLayoutForScreen()
	{
		// true if the screen is small and in portrait orientation
		final float SMALL_SCREEN_HEIGHT = 360;
		// Pixel height divided by density gives dp, so a portrait screen under 360 dp counts as
		// small.
		final boolean isSmallScreenPortrait = (ScreenUtils.getScreenHeight(getContext()) / ScreenUtils.getDensity(getContext()) < SMALL_SCREEN_HEIGHT) 
				&& ScreenUtils.isPortrait(getContext()); 
		  
		// on small screens the 'relative alarm' view and
		// 'due' label and value are hidden.
 		if (isSmallScreenPortrait)
		{
			relativeAlarmView.setVisibility(View.GONE);
			dueLabel.setVisibility(View.GONE);
			dueValue.setVisibility(View.GONE);
		}
		else
		{
			relativeAlarmView.setVisibility(View.VISIBLE);
			dueLabel.setVisibility(View.VISIBLE);
			dueValue.setVisibility(View.VISIBLE);
		}
		super.updateLayoutForScreen();
	}

	public void setMinutes(int minutes)
	{
        // Splits the total across the wheels. For example, 1565 gives minute 1565 % 60 = 5, hour
        // 26 % 24 = 2 and day 26 / 24 = 1.
        minuteWheel.setCurrentItem(minutes % 60);
        hourWheel.setCurrentItem(minutes / 60 % 24);
        dayWheel.setCurrentItem(minutes / 60 / 24);
        this.minutes = minutes;
        // updateResultingTime recomputes the field from the wheel positions, so the stored value
        // is whatever the wheels can show.
        updateResultingTime();
	}
	
	public int getMinutes()
	{
		return minutes;
	}
	
	@Override
	public void setDateTime(Time dateTime)
	{
		this.dateTime = dateTime;
		// All-day dues show only the date; otherwise the time is added; small layouts drop the
		// weekday.
		this.dueValue.setText(
				(dateTime == null) ? 
						getContext().getString(R.string.noDueDate) :
						DateUtils.formatDateTime(getContext(), TimeUtils.toMillisAllDay(dateTime), 
								(((dateTime == null || dateTime.allDay) ? 0 : DateUtils.FORMAT_SHOW_TIME) |
										DateUtils.FORMAT_SHOW_DATE |
									(DateUtils.FORMAT_ABBREV_ALL | (ScreenUtils.isSmallLayout(getContext()) ? 0 : DateUtils.FORMAT_SHOW_WEEKDAY)))));
		
		// The resulting alarm time depends on the due, so it is recomputed here.
		updateResultingTime();
	}
	
	@Override
	public Time getDateTime()
	{
		return dateTime;
	}

	@Override
	public int getDeleteResourceId()
	{
		return R.string.noAlert;
	}

	public void setDueVisibility(int visibility)
	{
		dueLabel.setVisibility(visibility);
		dueValue.setVisibility(visibility);
	}

	public void setResultingAlarmTimeVisibility(int visibility)
	{
		resultingAlarmTimeLabel.setVisibility(visibility);  
		resultingAlarmTimeView.setVisibility(visibility);
	}
	
	
}
