/*
 * Inflates the dialog_message layout and fills its message view with the text from getMessage,
 * which subclasses can override.
 */
package com.solroria.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solroria.utils.R;

/**
 * Shows the text of the "MessageResource" argument above the buttons.
 */
public class ALSDialogFragmentMessage extends ALSDialogFragment
{
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.dialog_message, container, false);
		((TextView) view.findViewById(R.id.message)).setText(getMessage());
		return view;
	}

	protected CharSequence getMessage()
	{
		final int res = getArguments().getInt("MessageResource", 0);
		// A missing argument reads as 0, which yields an empty string; calling getText(0) would
		// throw Resources.NotFoundException.
		return res == 0 ? "" : getText(res);
	}
}
