/*
 * Holds an optional repetition and shows its label as the button text. Both setters end in
 * setRepetition(Repetition), and the string form is first parsed with CountRepetition. A missing
 * repetition or a missing label falls back to the no-repetition text, which init shows at start.
 */
package com.solroria.taskstodo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.solroria.taskstodo.R;
import com.solroria.util.ScreenUtils;
import com.solroria.widget.repetition.CountRepetition;
import com.solroria.widget.repetition.Repetition;

/**
 * Button to set the repetition of a task.
 */
public class RepetitionButton extends Button {

	private Repetition repetition = null;

	public RepetitionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RepetitionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RepetitionButton(Context context) {
		super(context);
		init();
	}

	private void init() {
		final int padding = (int) (4.0f * ScreenUtils.getDensity(getContext()));
		setCompoundDrawablePadding(padding);
		// The cast picks the Repetition overload; a bare null would be ambiguous between the
		// String and Repetition forms.
		setRepetition((Repetition) null);
	}

	public Repetition getRepetition() {
		return repetition;
	}

	public String getRepetitionString() {
		// Null when no repetition is set.
		return repetition == null ? null : repetition.describe();
	}

	public void setRepetition(String repetitionString) {
		setRepetition(CountRepetition.parse(repetitionString));
	}

	public void setRepetition(final Repetition repetition) {
		this.repetition = repetition;
		String text = repetition == null ? null : repetition.getLabel(getContext());
		if (text == null)
			text = getContext().getString(R.string.RepetitionChooser_NoRepetition);
		this.setText(text);
	}
}
