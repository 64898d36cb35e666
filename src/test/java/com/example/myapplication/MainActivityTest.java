/*
 * Drives MainActivity under Robolectric through its callbacks and checks what the shadows record:
 * loaded URLs, started intents, toasts, the clipboard and the "app_prefs" key
 * last_successful_domain. Each test first calls start, which builds the activity from an intent
 * carrying apiDomainUrl and sometimes apiDomainList. It then invokes the WebView client, the
 * chrome client, the JavaScript interface registered as "App" or the options menu. Tests that
 * depend on the start-up fetch of the domain list wait for it through a log line and need the
 * server from stubs/run.sh to answer.
 */
package com.example.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.Menu;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The tests expect DOWN never to answer and SITE to answer, so ending on SITE shows the app
     * skipped DOWN.
     */
    private static final String SITE = "http://localhost:18080/m/";
    private static final String DOWN = "https://down.example/m/";

    /**
     * Both are set by start and replaced on every call; helpers such as savedDomain read the
     * latest activity.
     */
    private MainActivity activity;
    private WebView webView;

    /**
     * A null URL still puts the extra; the first test shows this loads nothing and shows the "No
     * urls" toast.
     */
    private ShadowWebView start(String apiDomainUrl) {
        return start(new Intent().putExtra("apiDomainUrl", apiDomainUrl));
    }

    private ShadowWebView start(Intent intent) {
        // setup() takes the activity through create, start and resume, so its first load has
        // already happened when the shadow is returned.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.myweb);
        return shadowOf(webView);
    }

    /** Runs the main looper until the start-up fetch of the domain list has ended. */
    private static void awaitFetch() throws InterruptedException {
        // The fetch's end is seen only through this log tag. Any message with the prefix ends the
        // wait, whatever follows it.
        Host.runUntil(() -> ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.startsWith("fetchApiDomains:")));
    }

    /**
     * Gives null until the activity saved something; Robolectric starts each test with empty
     * preferences.
     */
    private String savedDomain() {
        return activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .getString("last_successful_domain", null);
    }

    @Test
    public void loadsTheGivenUrlElseShowsNoUrls() {
        assertEquals(SITE, start(SITE).getLastLoadedUrl());
        assertNull(ShadowToast.getLatestToast());

        // The cast picks the String overload rather than start(Intent).
        assertNull(start((String) null).getLastLoadedUrl());
        assertEquals("No urls", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appBridgeGivesVersionOpensLinksAndCopies() {
        MainActivity.WebAppInterface app =
                (MainActivity.WebAppInterface) start(SITE).getJavascriptInterface("App");
        assertEquals(BuildConfig.VERSION_NAME, app.getAppVersion());

        // The shadow records the started intent instead of launching it, so the test can read its
        // action and data.
        app.openExternalLink("https://example.org/help");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/help"), view.getData());

        app.copyToClipboard("invite-42");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Needs the stand-in of stubs/run.sh, whose list names a down URL, then the site. A list without
     * the app's entry leaves the one the splash gave.
     */
    @Test
    public void noDomainAvailableLoadsTheFirstReachableUrlOfTheFetchedElseTheGivenList() throws Exception {
        // DOWN as the start URL means nothing reachable is loaded. The fetch then brings the
        // served list, which names DOWN, then SITE.
        ShadowWebView shadow = start(DOWN);
        awaitFetch();

        ((MainActivity.WebAppInterface) shadow.getJavascriptInterface("App")).notifyNoDomainAvailable("none");
        // Told that no domain is available, the activity tries the fetched list in order, skipping
        // DOWN and loading SITE.
        Host.runUntil(() -> SITE.equals(shadow.getLastLoadedUrl()));
        // On this path the whole URL, path included, is saved, unlike homePageSavesItsDomain,
        // where only the origin is.
        assertEquals(SITE, savedDomain());

        // An empty served list leaves only the intent's apiDomainList, which here holds just SITE,
        // to fall back on.
        Host.withServedList("{\"domains\":[]}", () -> {
            // Clearing is needed because the first fetch's log line is still there and would end
            // awaitFetch at once.
            ShadowLog.clear();
            ShadowWebView given = start(new Intent().putExtra("apiDomainUrl", DOWN)
                    .putExtra("apiDomainList", new ArrayList<>(List.of(SITE))));
            awaitFetch();

            ((MainActivity.WebAppInterface) given.getJavascriptInterface("App")).notifyNoDomainAvailable("none");
            Host.runUntil(() -> SITE.equals(given.getLastLoadedUrl()));
        });
    }

    @Test
    public void homePageSavesItsDomain() {
        WebViewClient client = start(SITE).getWebViewClient();
        // A finished page other than #/home saves nothing.
        client.onPageFinished(webView, SITE + "#/login");
        assertNull(savedDomain());

        client.onPageFinished(webView, SITE + "#/home");
        // Only scheme, host and port are kept: SITE plus "#/home" loses both its path and its
        // fragment.
        assertEquals("http://localhost:18080", savedDomain());
    }

    @Test
    public void fileChooserHandsThePickedOrTakenPhotoOrNullToThePage() {
        StrictMode.enableDeathOnFileUriExposure(); // as Android does for apps that target 24 or later
        WebChromeClient chrome = start(SITE).getWebChromeClient();
        List<Uri[]> handed = new ArrayList<>();

        // Returning true means the activity will answer the callback. Each answer is appended to
        // handed, so the three rounds land at indexes 0, 1 and 2.
        assertTrue(chrome.onShowFileChooser(webView, handed::add, null));
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A picked file comes back as the result's data and is handed on as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, handed.get(0));

        chrome.onShowFileChooser(webView, handed::add, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The camera intent is the chooser's first initial intent.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        activity.startActivity(camera); // as the chooser does when the camera is picked
        // An OK result without data yields the EXTRA_OUTPUT URI the camera was told to write to.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, handed.get(1));

        chrome.onShowFileChooser(webView, handed::add, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel is answered with null, not an empty array, so the page's callback still
        // completes.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(handed.get(2));
    }

    @Test
    public void menuShowsSettingsAndConsumesIt() {
        start(SITE);
        // RoboMenu is an in-memory Menu, so the activity's menu can be inflated and read without a
        // toolbar.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        // true means the activity consumed the selection.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void hostLookupErrorTellsTheUserTheSiteIsUnreachable() {
        WebViewClient client = start(SITE).getWebViewClient();
        // A timeout raises no toast; only ERROR_HOST_LOOKUP does.
        client.onReceivedError(webView, request(SITE), error(WebViewClient.ERROR_TIMEOUT));
        assertNull(ShadowToast.getLatestToast());

        client.onReceivedError(webView, request(SITE), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals("The site could not be reached", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Bare implementations that give onReceivedError only what it reads here. The request always
     * claims to be a main-frame GET with no headers and no redirect.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "error " + code; }
        };
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
