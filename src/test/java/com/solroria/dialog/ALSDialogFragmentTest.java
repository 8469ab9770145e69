/*
 * Opens a message dialog fragment over a real activity under Robolectric, with positive and
 * negative button texts given as arguments. It then checks that both buttons are visible and show
 * exactly those texts.
 */
package com.solroria.dialog;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.solroria.taskstodo.ui.task.TaskEditorStandaloneActivity;
import com.solroria.utils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ALSDialogFragmentTest {

    @Test
    public void buttonsGivenAsTextShowThatText() {
        final TaskEditorStandaloneActivity activity = Robolectric.buildActivity(TaskEditorStandaloneActivity.class).setup().get();
        final ALSDialogFragmentMessage dialog = new ALSDialogFragmentMessage();
        dialog.putArgs("PositiveButtonText", "Keep", "NegativeButtonText", "Discard");
        dialog.show(activity.getSupportFragmentManager());
        // Idling the main looper runs the pending fragment transaction from show, so the dialog's
        // views exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : new int[]{R.id.PositiveButton, R.id.NegativeButton}) {
            final Button button = (Button) dialog.getRootView().findViewById(id);
            assertEquals(View.VISIBLE, button.getVisibility());
            // PositiveButton must read "Keep" and NegativeButton must read "Discard".
            assertEquals(id == R.id.PositiveButton ? "Keep" : "Discard", button.getText().toString());
        }
    }
}
