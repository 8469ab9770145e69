/*
 * Offers the pro version in a message dialog whose positive button opens the pro package's store
 * page. openStorePage is also shared by the licence dialogs.
 */
package com.solroria.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.solroria.util.AppConfig;
import com.solroria.utils.R;

/**
 * Offers the pro version; "Go Pro" opens its store page.
 */
public class GoProDialog extends ALSDialogFragmentMessage
{
	public static void show(Activity activity, FragmentManager fm)
	{
		final GoProDialog dlg = new GoProDialog();
		// Only a positive and a neutral (cancel) button are set; no negative button is given.
		dlg.putArgs("TitleTextResource", R.string.GoPro, "MessageResource", R.string.GoProDialog_Message,
				"PositiveButtonTextResource", R.string.GoPro, "NeutralButtonTextResource", android.R.string.cancel);
		dlg.show(fm);
	}

	@Override
	protected void onPositiveClicked()
	{
		// Opens the page of the pro package, not of this app, and then closes the dialog.
		openStorePage(getActivity(), AppConfig.getProPackageName());
		dismiss();
	}

	/**
	 * The store app's page, else the store's web page.
	 */
	static void openStorePage(Context context, String packageName)
	{
		try
		{
			// The market: scheme is handled by an installed store app. When no app can handle it,
			// ActivityNotFoundException sends control to the web fallback.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(context, R.string.DialogFragmentHTML_NoPlayStore, Toast.LENGTH_LONG).show();
			try
			{
				// The same page over http, opened by a browser. When no browser exists either, the
				// toast shown above is the only result.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
			}
			catch (ActivityNotFoundException ignored)
			{
				// no browser either
			}
		}
	}
}
