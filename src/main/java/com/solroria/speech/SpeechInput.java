/*
 * Starts the system speech recognizer from a fragment with a free-form language model and a
 * prompt. When no recognizer is installed, a toast is shown instead.
 */
package com.solroria.speech;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.solroria.utils.R;

/**
 * Starts the device's speech recognizer; the text comes back to the fragment's
 * onActivityResult in RecognizerIntent.EXTRA_RESULTS.
 */
public final class SpeechInput
{
	private SpeechInput()
	{
	}

	public static void startSpeech(Fragment fragment, Activity activity, int promptRes, int requestCode)
	{
		final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(promptRes));
		try
		{
			// The result comes back to this fragment's onActivityResult under requestCode.
			fragment.startActivityForResult(intent, requestCode);
		}
		catch (ActivityNotFoundException e)
		{
			// Nothing is started in this case, so no result arrives.
			Toast.makeText(activity, R.string.SpeechInput_NotAvailable, Toast.LENGTH_LONG).show();
		}
	}
}
