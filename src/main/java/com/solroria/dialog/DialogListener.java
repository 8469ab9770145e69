package com.solroria.dialog;

/**
 * Receives the answers of an ALSDialogFragment: its target fragment, else its activity.
 */
public interface DialogListener
{
	void onDialogPositive(ALSDialogFragment dialog, int requestCode);

	void onDialogNegative(ALSDialogFragment dialog, int requestCode);

	void onDialogNeutral(ALSDialogFragment dialog);

	void onDialogDismissed();

	void onDialogCancelled();
}
