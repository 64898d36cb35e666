/*
 * Runs SplashActivity through Host.startSplash against the server from stubs/run.sh and checks the
 * MainActivity intent it sends: the URL in apiDomainUrl, the list in apiDomainList, and the value
 * saved under the "app_prefs" key last_successful_domain. Each test seeds the preferences it
 * needs, since Robolectric gives each test empty ones.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Needs the stand-in of stubs/run.sh: its list names a down URL, then the site. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private static final String SITE = "http://localhost:18080/m/";
    private static final String DOWN = "https://down.example/m/";

    /**
     * This is the same preference file the splash uses, so a test can seed it before the splash
     * starts.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void opensTheFirstReachableUrlOfTheAppsListAndSavesIt() throws Exception {
        Intent main = Host.startSplash();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(SITE, main.getStringExtra("apiDomainUrl"));
        // The whole list, DOWN first, is passed on, so MainActivity can search it again later.
        assertEquals(Arrays.asList(DOWN, SITE), main.getSerializableExtra("apiDomainList"));
        // The full URL of the first reachable entry is saved, path included.
        assertEquals(SITE, prefs().getString("last_successful_domain", null));
    }

    @Test
    public void opensTheSavedDomainWhenItAnswersElseSearchesTheList() throws Exception {
        // commit writes at once, so the value is there before the splash reads it.
        prefs().edit().putString("last_successful_domain", "http://localhost:18080").commit();
        Intent main = Host.startSplash();
        assertEquals("http://localhost:18080", main.getStringExtra("apiDomainUrl"));
        // A saved domain that answers skips the list search, so no list is passed on.
        assertFalse(main.hasExtra("apiDomainList"));

        prefs().edit().putString("last_successful_domain", "https://down.example").commit();
        // A saved domain that does not answer falls back to the list search, which ends on SITE.
        assertEquals(SITE, Host.startSplash().getStringExtra("apiDomainUrl"));
    }

    @Test
    public void showsNoUrlsWhenNoUrlOfTheListAnswers() throws Exception {
        // With a served list naming only DOWN, nothing answers, so no activity starts and
        // startSplash returns null.
        String downOnly = "{\"domains\":[{\"name\":\"vantapeak\",\"urls\":[\"" + DOWN + "\"]}]}";
        Host.withServedList(downOnly, () -> {
            assertNull(Host.startSplash());
            assertEquals("No urls", ShadowToast.getTextOfLatestToast());
        });
    }
}
