/*
 * A dialog preference that edits a time of day and stores it as a decimal string of epoch
 * milliseconds. Opening the dialog builds a DateTimeViewTime initialised from the stored value.
 * The positive button saves the picked time converted through TimeUtils.toMillisAllDay, and the
 * negative button clears the stored value to null. An added neutral button labelled cancel leaves
 * everything unchanged. setDefaultValue turns a date string into the same millisecond format.
 */
package com.solroria.taskstodo.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.ui.dialog.datetime.DateTimeViewTime;
import com.solroria.util.TimeUtils;

import java.util.Date;

public class TimePreference extends DialogPreference {

	// Allows the user to pick a time of day

	protected DateTimeViewTime timePicker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Allow saving of value
		setPersistent(true);
	}

	public TimePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Allow saving of value
		setPersistent(true);
	}

	@Override
	protected View onCreateDialogView() {
		// Used only when nothing has been persisted yet.
		final String time = getPersistedString("949388400000"); //2000-02-01T07:00:00 GMT

		final Time timeProp = new Time();
		// The stored value must be a numeric string; anything else throws NumberFormatException
		// when the dialog opens.
		timeProp.set(Long.parseLong(time));
		
		// Setup dialog layout
		timePicker = new DateTimeViewTime(this.getContext());
		timePicker.setDateTime(timeProp);
		// Hides the picker's own panel and buttons so that only the dialog's buttons can confirm
		// or cancel.
		timePicker.setSetPanelVisibility(View.GONE);
		timePicker.findViewById(R.id.buttonPanel).setVisibility(View.GONE);
		
		return timePicker;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// The neutral button reports to this object, but onClick has no case for it, so pressing
		// it leaves the setting untouched.
		builder.setNeutralButton(android.R.string.cancel, this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Lets the base class record which button closed the dialog before this handling runs.
		super.onClick(dialog, which);

		switch (which) {
		case DialogInterface.BUTTON_NEGATIVE:
			// The change listener is told about null first, and its return value is not checked,
			// so the value is cleared regardless.
			callChangeListener(null);

			if (isPersistent()) {
				persistString(null);
			}
			break;

		case DialogInterface.BUTTON_POSITIVE:
			// The picker's value is converted by TimeUtils.toMillisAllDay, then persisted before
			// the listener is told, which is the reverse of the negative button's order.
			final long newTime = TimeUtils.toMillisAllDay(timePicker.getDateTime());
			if (isPersistent()) {
				persistString("" + newTime);
			}
			callChangeListener("" + newTime);
			break;
		}
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		if (defaultValue == null) {
			super.setDefaultValue(null);
		} else {
			// Parses the default's text with the Date(String) constructor and stores its
			// milliseconds as a string, the same format onCreateDialogView parses.
			super.setDefaultValue("" + (new Date(defaultValue.toString())).getTime());
		}
	}
}
