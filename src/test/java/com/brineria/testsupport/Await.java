/*
 * Polls a condition from a test's thread, running Robolectric's paused main looper before each
 * check so that callbacks that other threads post to it get delivered; it gives up with an
 * AssertionError after ten seconds.
 */
package com.brineria.testsupport;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

public final class Await {
    /** Runs the main looper until done, while Checkout's, the network's and the downloader's threads work. */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // A short pause between polls lets the worker threads make progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
