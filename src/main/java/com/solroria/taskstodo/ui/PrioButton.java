/*
 * Shows a priority as the button text, with a bar in the priority's color to the left of it.
 * setPrio stores the value and installs a new drawable on each call, and init starts from the
 * default priority taken from preferences.
 */
package com.solroria.taskstodo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.solroria.taskstodo.database.Priority;
import com.solroria.taskstodo.preferences.DefaultPreferences;
import com.solroria.util.ScreenUtils;

/**
 * Button to set priority.
 */
public class PrioButton extends Button {

	private Priority prio = null;

	public PrioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PrioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PrioButton(Context context) {
		super(context);
		init();
	}

	private void init() {
		// 6 dp, in whole pixels, between the bar and the text.
		final int padding = (int) (6.0f * ScreenUtils.getDensity(getContext()));
		setCompoundDrawablePadding(padding);
		this.setPrio(Priority.fromInt(DefaultPreferences.getDefaultPriority(null)));
	}

	public Priority getPrio() {
		return prio;
	}

	public void setPrio(final Priority prio) {
		this.prio = prio;
		// The anonymous drawable reads the captured prio and the button's current height when it
		// draws, so the bar follows layout changes without being rebuilt.
		ColorDrawable prioColorBox = new ColorDrawable() {
			@Override
			public final void draw(Canvas canvas) {
				Paint paint = new Paint();
				paint.setColor(prio.color);

				final int boxHeight = PrioButton.this.getHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
				final int width = (int) (9.0f * ScreenUtils.getScaledDensity(getContext()));
				// The bounds have zero height, so the bar is drawn centered on the drawable's
				// origin and reaches half the inner height above and below it.
				final float top = -(boxHeight / 2.0f);
				final float bottom = (boxHeight / 2.0f);
				canvas.drawRect(0, top, width, bottom, paint);
			}
		};
		// Uses the same width as the drawn bar, so the text is moved right by exactly the bar
		// width plus the padding.
		final int priobox_width = (int) (9.0f * ScreenUtils.getScaledDensity(getContext()));
		prioColorBox.setBounds(new Rect(0, 0, priobox_width, 0));
		setCompoundDrawables(prioColorBox, null, null, null);
		setText(prio.textResId);
	}

}
