/*
 * Shows the build's license in an HTML dialog that can only be accepted or declined. Declining,
 * backing out and cancelling all finish the host activity. Accepting records the license version
 * in the default shared preferences, then runs the usual positive handling.
 */
package com.solroria.dialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solroria.util.AppConfig;
import com.solroria.util.Logger;
import com.solroria.util.ResourceReader;
import com.solroria.utils.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ALSDialogFragmentConfirmLicense extends ALSDialogFragmentHTML
{
	public ALSDialogFragmentConfirmLicense()
	{
		putArgs(
				"TitleTextResource", 0,
				"HtmlResource", getLicenseResource(),
				"PositiveButtonTextResource", R.string.accept,
				"NegativeButtonTextResource", R.string.decline
		);
	}

	/**
	 * Back counts as declining; returning false stops the back press from dismissing the dialog.
	 */
	@Override
	public final boolean canDismiss()
	{
		onNegativeClicked();
		return false;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Touching outside also declines, and super isn't called, so no listener hears a cancel.
		onNegativeClicked();
	}

	@Override
	protected final void onNegativeClicked()
	{
		Logger.info("User declined license");
		getActivity().finish();
	}

	@Override
	protected final void onPositiveClicked()
	{
		final String licenseHtml = ResourceReader.readRawResource(getActivity(), getLicenseResource());
		// The version comes from a comment such as <!-- license version 3 -->, which gives 3; a
		// license without one stores -1.
		final Matcher m = Pattern.compile("<!--\\s*license version (\\d+)\\s*-->", Pattern.CASE_INSENSITIVE).matcher(licenseHtml);
		final int licenseVersion = !m.find() ? -1 : Integer.parseInt(m.group(1));
		Logger.info("User accepted license version " + licenseVersion);
		final SharedPreferences.Editor prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity())
				.edit();
		prefs.putInt("licenseAccepted", licenseVersion);
		prefs.commit();
		super.onPositiveClicked();
	}

	private static int getLicenseResource()
	{
		return AppConfig.isProBuild() ? R.raw.license_pro : R.raw.license_free;
	}
}
