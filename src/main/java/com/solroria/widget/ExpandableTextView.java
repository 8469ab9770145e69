package com.solroria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView showing at most the collapsed number of lines, or all lines while expanded. When not
 * expandable it always stays collapsed.
 */
public class ExpandableTextView extends TextView
{
	private int collapsedLines = Integer.MAX_VALUE;
	private boolean expanded = false;
	private boolean expandable = true;

	public ExpandableTextView(Context context)
	{
		super(context);
	}

	public ExpandableTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Integer.MAX_VALUE means no limit.
	 */
	public void setCollapsedLines(int lines)
	{
		collapsedLines = lines;
		updateMaxLines();
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
		updateMaxLines();
	}

	public void setExpandable(boolean expandable)
	{
		this.expandable = expandable;
		updateMaxLines();
	}

	private void updateMaxLines()
	{
		setMaxLines(expandable && expanded ? Integer.MAX_VALUE : collapsedLines);
	}
}
