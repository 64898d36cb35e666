/*
 * Prints how the app's start-up ended. It runs the splash through Host, and when a MainActivity
 * intent comes out, builds MainActivity from that intent and prints the URL its WebView last
 * loaded; otherwise it prints the toast's text.
 */
package com.example.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, run by stubs/run.sh and left out of the test run: does the system's part for the app
 * under Robolectric, its host, and prints what MainActivity loaded, or the splash's toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Intent next = Host.startSplash();
        if (next == null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        // The splash's own intent is reused, so MainActivity sees exactly the extras the splash
        // chose.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView webView = main.findViewById(R.id.myweb);
        System.out.println("MainActivity loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
