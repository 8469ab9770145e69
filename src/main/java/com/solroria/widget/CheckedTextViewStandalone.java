/*
 * Makes a CheckedTextView clickable in both constructors, and in performClick toggles its checked
 * state before the normal click handling runs, so a click listener already sees the new state.
 */
package com.solroria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * CheckedTextView outside a list: a click toggles it.
 */
public class CheckedTextViewStandalone extends CheckedTextView
{
	public CheckedTextViewStandalone(Context context)
	{
		super(context);
		setClickable(true);
	}

	public CheckedTextViewStandalone(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setClickable(true);
	}

	@Override
	public boolean performClick()
	{
		toggle();
		return super.performClick();
	}
}
