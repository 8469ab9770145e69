/*
 * Checks the crash reporter from start to finish under Robolectric. It must be the default
 * uncaught-exception handler after start-up, and it must gather two reported exceptions into one
 * report. That report goes out as a chooser around a mail intent, and nothing may be offered on a
 * second call.
 */
package com.solroria.errorreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Test
    public void uncaughtExceptionIsAppendedToTheReportAndSentOnce() {
        // App.onCreate installed the reporter as the default handler
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashReporter);

        // Two exceptions in a row, and both must end up in the single report, so the second may
        // not replace the first.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("first failure"));
        handler.uncaughtException(Thread.currentThread(), new IllegalArgumentException("second failure"));

        // the app offers the report from an activity
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CrashReporter.sendReport(activity);
        final Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser; the mail intent itself is its EXTRA_INTENT.
        final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        final String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("java.lang.IllegalStateException: first failure"));
        assertTrue(text.contains("java.lang.IllegalArgumentException: second failure"));
        // message/rfc822 is the MIME type of an e-mail message.
        assertEquals("message/rfc822", mail.getType());

        // the report was read and removed: nothing is offered a second time
        CrashReporter.sendReport(activity);
        // null means the second sendReport started no activity.
        assertEquals(null, Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
