package com.example.myapplication;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The host's part under Robolectric: runs the main looper while the app's threads work. */
final class Host {
    private Host() {}

    static void runUntil(BooleanSupplier done) throws InterruptedException {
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
        runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null
                || ShadowToast.getLatestToast() != null);
        return shadowOf(splash).getNextStartedActivity();
    }
}
