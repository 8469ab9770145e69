package com.solroria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * CheckBox that keeps no text in its saved state, so a text set in code is not restored over.
 */
public class CheckBoxNoPersistentText extends CheckBox
{
	public CheckBoxNoPersistentText(Context context)
	{
		super(context);
		setFreezesText(false);
	}

	public CheckBoxNoPersistentText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setFreezesText(false);
	}
}
