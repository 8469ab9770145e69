/*
 * Lays out children as rows of label/field pairs: each even index is a label and the next index is
 * its field. onMeasure measures every visible pair against the available size, records the widest
 * label and the widest field, and sums the row heights. When the width is exact, it remeasures
 * each pair, giving labels the common label width and fields whatever width is left. onLayout uses
 * these saved widths to place labels in a left column and each field after a gap.
 */
package com.solroria.taskstodo.ui.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.solroria.util.ScreenUtils;

/**
 * Adjust the width of the left child to the minimum required and
 * the width of the right child to a maximum of the available width minus the left child and a small gap.
 */
public class LabelFieldLayout extends ViewGroup
{
	/**
	 * Written by onMeasure and read by onLayout as the label column width and as the field x
	 * offset.
	 */
	private int maxLeftWidth = 0; 
	private int maxRightWidth = 0;
	private int totalHeight = 0;
	/**
	 * Four units of scaled density; at a scaled density of 1.5 this is 6 px.
	 */
	private final int gapWidth;

	public LabelFieldLayout(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		gapWidth = (int)( 4 * ScreenUtils.getScaledDensity( context ) );
	}

	public LabelFieldLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		gapWidth = (int)( 4 * ScreenUtils.getScaledDensity( context ) );
	}

	public LabelFieldLayout(Context context) 
	{
		super(context);
		gapWidth = (int)( 4 * ScreenUtils.getScaledDensity( context ) );
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		final int modeWidth = MeasureSpec.getMode( widthMeasureSpec );
		final int width = MeasureSpec.getSize( widthMeasureSpec );
		final int height = MeasureSpec.getSize( heightMeasureSpec );

		// Both children get AT_MOST the full parent size whatever the parent's mode, so this first
		// pass finds their natural sizes.
		final int widthAvailable = MeasureSpec.makeMeasureSpec( width, MeasureSpec.AT_MOST );
		final int heightAvailable = MeasureSpec.makeMeasureSpec( height, MeasureSpec.AT_MOST );		
		
		// Reset so values from an earlier measure pass do not carry over.
		maxLeftWidth = 0;
		maxRightWidth = 0;
		totalHeight = 0;
		
		final int count = getChildCount();
		// Steps by two. A pair is skipped only when its label is GONE, so every visible label must
		// have a field at the next index.
		for (int i = 0; i < count; i += 2) 
		{
			final View label = getChildAt( i );
			if ( label.getVisibility() == GONE )
			{
				continue;
			}
			final View field = getChildAt( i + 1 );
			label.measure(widthAvailable, heightAvailable);
			field.measure(widthAvailable, heightAvailable);
			maxLeftWidth = Math.max( maxLeftWidth, label.getMeasuredWidth() );
			maxRightWidth = Math.max( maxRightWidth, field.getMeasuredWidth() );
			totalHeight += Math.max( label.getMeasuredHeight(), field.getMeasuredHeight() );
		}
		
		if ( modeWidth == MeasureSpec.EXACTLY )
		{
			final int labelWidthSpec = MeasureSpec.makeMeasureSpec( maxLeftWidth, MeasureSpec.EXACTLY );
			// With an exact width of 300, widest label 80, gap 6 and widest field 250, each field
			// gets min(250, 300 − 80 − 6) = 214.
			final int fieldWidthSpec = MeasureSpec.makeMeasureSpec( Math.min( maxRightWidth, width - maxLeftWidth - gapWidth ), MeasureSpec.EXACTLY );
			for (int i = 0; i < count; i += 2) 
			{
				final View label = getChildAt( i );
				if ( label.getVisibility() == GONE )
				{
					continue;
				}
				final View field = getChildAt( i + 1 );
				// Label and field get the same exact row height, so the pair lines up.
				final int rowHeight = MeasureSpec.makeMeasureSpec( Math.max( label.getMeasuredHeight(), field.getMeasuredHeight() ), MeasureSpec.EXACTLY );
				label.measure( labelWidthSpec, rowHeight );
				field.measure( fieldWidthSpec, rowHeight );
			}
		}
		
		// Reports the natural width unless the spec is EXACTLY.
		final int desiredWidth = modeWidth == MeasureSpec.EXACTLY ? width : maxLeftWidth + gapWidth + maxRightWidth;
		// The height is the sum of the row heights, whatever the height spec asks for.
		setMeasuredDimension( desiredWidth, totalHeight );
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		// Children are repositioned on every pass, as a field can change size while this layout's
		// bounds stay the same.
		int top = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i += 2) 
		{
			final View label = getChildAt( i );
			if ( label.getVisibility() == GONE )
			{
				continue;
			}
			final View field = getChildAt( i + 1 );
	        final int bottom = top + Math.max( label.getMeasuredHeight(), field.getMeasuredHeight() );
	        // Every label gets the full column width, so labels of different lengths share one
	        // right edge.
	        label.layout( 0, top, maxLeftWidth, bottom );
	        // Each field keeps its own measured width; positions are relative to this layout and
	        // ignore padding.
	        field.layout( maxLeftWidth + gapWidth, top, maxLeftWidth + gapWidth  + field.getMeasuredWidth(), bottom );
	        top = bottom;
		}
	}	
}
