/*
 * Inflates the dialog_html layout and gives its WebView to TemplateWebViewClient.install, together
 * with the "HtmlResource" id and the "HtmlText" argument.
 */
package com.solroria.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solroria.html.TemplateWebViewClient;
import com.solroria.utils.R;

/**
 * Shows the raw HTML template of the "HtmlResource" argument, or the "HtmlText" argument.
 */
public class ALSDialogFragmentHTML extends ALSDialogFragment
{
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.dialog_html, container, false);
		// An absent "HtmlResource" argument arrives as 0, and an absent "HtmlText" arrives as
		// null.
		TemplateWebViewClient.install(getActivity(), (WebView) view.findViewById(R.id.webView),
				getArguments().getInt("HtmlResource", 0), getArguments().getCharSequence("HtmlText"));
		return view;
	}
}
