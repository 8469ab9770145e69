package com.solroria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells a listener when it is shown or hidden, its own visibility or an
 * ancestor's.
 */
public class VisibilityChangedCallbackLinearLayout extends LinearLayout
{
	public interface VisibilityListener
	{
		void onViewShown();

		void onViewHidden();

		/**
		 * Called after onViewShown or onViewHidden.
		 */
		void onStateChanged();
	}

	private VisibilityListener listener;

	public VisibilityChangedCallbackLinearLayout(Context context)
	{
		super(context);
	}

	public VisibilityChangedCallbackLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setVisibilityListener(VisibilityListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
		if (listener != null)
		{
			if (isShown())
			{
				listener.onViewShown();
			}
			else
			{
				listener.onViewHidden();
			}
			listener.onStateChanged();
		}
	}
}
