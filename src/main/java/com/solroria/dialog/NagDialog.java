/*
 * Reminds the user that the licence is not verified yet. It is shown once per fragment manager and
 * stays cancelable, unlike DenyDialog. "Buy" opens this app's store page.
 */
package com.solroria.dialog;

import android.support.v4.app.FragmentManager;

import com.solroria.utils.R;

/**
 * Reminds that the licence is not verified yet; "Buy" opens the store page, "Later" closes it.
 */
public class NagDialog extends ALSDialogFragmentMessage
{
	private static final int REQUEST_CODE = 0x7d02;

	public static void showDialog(FragmentManager fm)
	{
		// If a fragment is already registered under this request code's tag, no second dialog is
		// added.
		if (fm.findFragmentByTag(tagFor(REQUEST_CODE)) == null)
		{
			final NagDialog dlg = new NagDialog();
			dlg.putArgs("TitleTextResource", R.string.NagDialog_Title, "MessageResource", R.string.NagDialog_Message,
					"PositiveButtonTextResource", R.string.LicenseDialog_Buy, "NeutralButtonTextResource", R.string.NagDialog_Later);
			// With no target fragment, only the request code is recorded, so the answers go to the
			// activity.
			dlg.setTargetFragment(null, REQUEST_CODE);
			dlg.show(fm);
		}
	}

	@Override
	protected void onPositiveClicked()
	{
		GoProDialog.openStorePage(getActivity(), getActivity().getPackageName());
		// Opens the store page of this app's own package, then closes the reminder.
		dismiss();
	}
}
