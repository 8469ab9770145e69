package com.solroria.dialog;

/**
 * A dialog listener that also receives the choice of a list dialog.
 */
public interface ALSDialogListener extends DialogListener
{
	void onDialogItemSelected(int which, ALSDialogFragment dialog, int requestCode);
}
