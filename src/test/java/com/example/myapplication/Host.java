/*
 * Helpers shared by the Robolectric tests, whose app code works on other threads. runUntil keeps
 * draining the main looper, where that work lands, until a condition holds or about 15 seconds
 * pass. startSplash uses it to run SplashActivity to its outcome. withServedList swaps the
 * domain-list file that the server from stubs/run.sh serves, for the length of one step.
 */
package com.example.myapplication;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The host's part under Robolectric: runs the main looper while the app's threads work. */
final class Host {
    private Host() {}

    /**
     * Idles before checking, so that anything posted to the main looper has run when the condition
     * is read.
     */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // 300 rounds with 50 ms sleeps give roughly the 15 s the error names; idle time is not
        // counted.
        for (int i = 0; i < 300; i++) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the app did not get there in 15 s");
    }

    /** Starts the splash and answers the activity it opens, or null when it shows a toast instead. */
    static Intent startSplash() throws InterruptedException {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Peeking leaves the intent queued for the next line to take. If only a toast appeared,
        // the queue is empty and null is returned.
        runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null
                || ShadowToast.getLatestToast() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** A part of a test, run while the stand-in serves another domain list. */
    interface Step {
        void run() throws Exception;
    }

    /** Runs the step while the stand-in of stubs/run.sh serves the given list instead of its own. */
    static void withServedList(String json, Step step) throws Exception {
        // stub.dir must be set for the run; the domain list is served from the file www/logo.png
        // under it.
        Path list = Paths.get(System.getProperty("stub.dir"), "www", "logo.png");
        byte[] served = Files.readAllBytes(list);
        Files.write(list, json.getBytes(StandardCharsets.UTF_8));
        try {
            step.run();
        } finally {
            // Runs even when the step throws, so later tests see the usual list again.
            Files.write(list, served);
        }
    }
}
