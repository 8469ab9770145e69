package com.solroria.dialog;

import android.support.v4.app.FragmentManager;

import com.solroria.utils.R;

/**
 * Shown while the licence is refused. It cannot be dismissed: "Buy" opens the store page,
 * "Exit" closes the screen.
 */
public class DenyDialog extends ALSDialogFragmentMessage
{
	private static final int REQUEST_CODE = 0x7d01;

	/**
	 * Shows the dialog unless it is already shown.
	 */
	public static void showDialog(FragmentManager fm)
	{
		if (fm.findFragmentByTag(tagFor(REQUEST_CODE)) == null)
		{
			final DenyDialog dlg = new DenyDialog();
			dlg.putArgs("TitleTextResource", R.string.DenyDialog_Title, "MessageResource", R.string.DenyDialog_Message,
					"PositiveButtonTextResource", R.string.LicenseDialog_Buy, "NegativeButtonTextResource", R.string.DenyDialog_Exit);
			dlg.setTargetFragment(null, REQUEST_CODE);
			dlg.setCancelable(false);
			dlg.show(fm);
		}
	}

	@Override
	protected void onPositiveClicked()
	{
		GoProDialog.openStorePage(getActivity(), getActivity().getPackageName());
	}

	@Override
	protected void onNegativeClicked()
	{
		getActivity().finish();
	}
}
