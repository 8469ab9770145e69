/*
 * Polls a condition up to 250 times, each round moving the main looper 50 ms ahead and sleeping 20
 * ms so loader threads can post their results, and fails the test if the condition still does not
 * hold.
 */
package com.solroria.taskstodo.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Waits for work of the loaders' threads to reach the screen. */
public final class UiWait {

    private UiWait() {
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The condition is checked once more, so a loop that ran out of rounds ends in a failed
        // assertion.
        assertTrue("condition not met in time", condition.call());
    }
}
