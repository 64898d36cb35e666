/*
 * Hosts a single WebView that loads the site address passed in the launching intent, gives page
 * scripts a small "App" bridge object, and sends page file-upload requests to a camera-or-gallery
 * chooser. A background fetch refreshes the candidate address list from a JSON feed. When a page
 * script reports that no address works, the bridge starts a sequential HEAD probe over that list
 * and loads the first address that answers. Every page that reaches the home route, and every
 * probe winner, is stored in the "app_prefs" preferences, which the splash screen reads on its
 * next start. The upload flow needs onShowFileChooser to store its callback before takePhoto
 * starts the chooser, because onActivityResult delivers the result to that stored callback.
 */
package com.example.myapplication;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Compared exactly against each entry's "name" in the fetched feed; only the first matching
     * entry's "urls" are taken.
     */
    private static String appName = "vantapeak";
    /**
     * Address of the JSON domain feed; the whole response is read as text whatever the file
     * suffix.
     */
    private static String apiDomainListUrl = "https://domains.example/logo.png";

    /**
     * Current site address: set from the intent in onCreate, and overwritten by checkDomains on a
     * worker thread.
     */
    private String apiDomainUrl;
    /**
     * Candidate addresses that checkDomains probes in order; fetchApiDomains replaces the whole
     * list only when its fetch yields at least one URL.
     */
    private List<String> apiDomainList = new ArrayList<>();


    private AppBarConfiguration appBarConfiguration;


    private ValueCallback<Uri> mUploadCallbackBelow;
    /**
     * Callback from the latest onShowFileChooser call; chooseAbove gives it exactly one result and
     * then clears it, so the page can open a chooser again.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Target file for a camera capture, built by takePhoto and sent as the upload result when the
     * returned intent carries no data URI.
     */
    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        WebView myWebView = findViewById(R.id.myweb);
        // Configuration must come before any loadUrl so the bridge object and both clients apply
        // from the first page.
        initializeWebView(myWebView);

        // The cast is unchecked; a missing extra gives null, which is replaced by an empty list so
        // later loops over it simply do nothing.
        apiDomainList = (List<String>) getIntent().getSerializableExtra("apiDomainList");
        if (apiDomainList == null) {
            apiDomainList = new ArrayList<>();
        }
        apiDomainUrl = getIntent().getStringExtra("apiDomainUrl");

        if (apiDomainUrl != null && !apiDomainUrl.isEmpty()) {
            myWebView.loadUrl(apiDomainUrl);
        } else {
            Toast.makeText(this, "No urls", Toast.LENGTH_LONG).show();
        }

        // Refreshes the candidate list in the background with an empty completion; the result is
        // only used later, if the page asks for checkDomains.
        fetchApiDomains(() -> {
        });
    }

    private void initializeWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        // The version name goes into the bridge so page scripts can read it through
        // App.getAppVersion().
        webView.addJavascriptInterface(new WebAppInterface(this, BuildConfig.VERSION_NAME), "App");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished: " + url);
                if (url.contains("/m/#/home")) {
                    String currentUrl = url.substring(0, url.indexOf("/m/#/home"));
                    saveLastSuccessfulDomain(currentUrl);
                    Log.d(TAG, "saved: " + currentUrl);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.e(TAG, "onReceivedError: " + request.getUrl());
                super.onReceivedError(view, request, error);
                // Only DNS lookup failures show a toast; other load errors are only logged.
                if (error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP) {
                    // Host lookup failed
                    showErrorState();
                }
            }

            private void showErrorState() {
                Toast.makeText(MainActivity.this, "The site could not be reached", Toast.LENGTH_LONG).show();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Returning true means this activity owns the callback and must call it exactly
                // once, which chooseAbove does through onActivityResult.
                mUploadCallbackAboveL = filePathCallback;
                takePhoto();
                return true;
            }
        });
    }

    /**
     * Probes apiDomainList in order off the main thread, and each HEAD request may wait about 3
     * seconds to connect and 3 more to read. The first address that answers is saved and loaded;
     * if none answers, a toast is shown.
     */
    private void checkDomains() {
        new Thread(() -> {
            // Cleared first so that a failed sweep leaves null rather than the old address; the UI
            // step uses null to choose the toast over a reload.
            apiDomainUrl = null;
            for (String domain : apiDomainList) {
                if (isUrlAvailable(domain)) {
                    apiDomainUrl = domain; // Update load domain
                    saveLastSuccessfulDomain(domain); // Save last successful domain

                    break;
                }
            }

            runOnUiThread(() -> {
                if (apiDomainUrl != null) {
                    updateWebView(apiDomainUrl);
                } else {
                    Toast.makeText(this, "No urls", Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /**
     * Sends a HEAD request and treats any status from 200 to 399 as reachable, so redirects count
     * as available. Malformed URLs, timeouts and I/O errors all give false. Example: 302 gives
     * true, 404 gives false.
     */
    private boolean isUrlAvailable(String urlString) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("HEAD");
            urlConnection.setConnectTimeout(3000); // 3 seconds
            urlConnection.setReadTimeout(3000); // 3 seconds
            urlConnection.connect();
            int statusCode = urlConnection.getResponseCode();
            return (200 <= statusCode && statusCode < 400);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Posts the load to the UI thread so a worker thread can call this method; the preference
     * write happens right away on the calling thread.
     */
    private void updateWebView(String url) {
        runOnUiThread(() -> {
            WebView webView = findViewById(R.id.myweb);
            webView.loadUrl(url);
        });
        saveLastSuccessfulDomain(url); // Save the successful domain
    }

    /**
     * apply() writes asynchronously; the splash screen reads the same file and key.
     */
    private void saveLastSuccessfulDomain(String domain) {
        SharedPreferences sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("last_successful_domain", domain);
        editor.apply();
    }

    /**
     * On a worker thread, reads the whole feed, joining lines with no separator, and parses it as
     * a JSON object whose "domains" array holds {name, urls} entries. It collects the urls of the
     * first entry whose name equals appName. Any failure, from the network to a missing key, is
     * logged and keeps whatever URLs were collected before it.
     */
    private void fetchApiDomains(Runnable onFetchComplete) {
        new Thread(() -> {
            List<String> domainList = new ArrayList<>();
            HttpURLConnection urlConnection = null;
            try {
                URL originalUrl = new URL(apiDomainListUrl);
                urlConnection = (HttpURLConnection) originalUrl.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                String apiResponse = response.toString();

                JSONObject jsonObject = new JSONObject(apiResponse);
                JSONArray domains = jsonObject.getJSONArray("domains");

                for (int i = 0; i < domains.length(); i++) {
                    JSONObject domainObj = domains.getJSONObject(i);
                    String name = domainObj.getString("name");
                    if (appName.equals(name)) {
                        JSONArray urls = domainObj.getJSONArray("urls");
                        for (int j = 0; j < urls.length(); j++) {
                            String url = urls.getString(j);
                            domainList.add(url);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error fetching API domains", e);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                // An empty result keeps the list that came with the intent, so a failed fetch does
                // not erase known candidates.
                if (!domainList.isEmpty()) {
                    apiDomainList = domainList;
                }
                Log.d(TAG, "fetchApiDomains: " + apiDomainList);

                // Runs on the worker thread, not the UI thread.
                if (onFetchComplete != null) {
                    onFetchComplete.run();
                }
            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item and does nothing else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_main);
        return NavigationUI.navigateUp(navController, appBarConfiguration)
                || super.onSupportNavigateUp();
    }

    /**
     * Builds a timestamped JPEG path under the app's external pictures directory and exposes it
     * through the FileProvider authority "<package>.fileprovider". The chooser offers a gallery
     * pick and adds a camera capture that writes to imageUri; request code 99 is not checked when
     * the result returns.
     */
    private void takePhoto() {
        String filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator;
        // "hh" is the 12-hour hour, so 21:15:00 appears as 091500 in the name.
        String fileName = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss",
                Calendar.getInstance(Locale.CHINA)) + ".jpg";
        File file = new File(filePath + fileName);
        imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);

        final Intent captureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        final Intent chooserIntent = Intent.createChooser(new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "Please select");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                new Parcelable[]{captureIntent});
        startActivityForResult(chooserIntent, 99);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every activity result goes to chooseAbove, whatever its request code.
        chooseAbove(resultCode, intent);
    }

    /**
     * Single-URI form of chooseAbove: on success it passes the data URI, null when the intent has
     * no data, or imageUri when there is no intent.
     */
    private void chooseBelow(int resultCode, Intent intent) {
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (intent != null) {
                Uri result = intent.getData();
                if (result != null) {
                    mUploadCallbackBelow.onReceiveValue(result);
                } else {
                    mUploadCallbackBelow.onReceiveValue(null);
                }
            } else {
                mUploadCallbackBelow.onReceiveValue(imageUri);
            }
        } else {
            mUploadCallbackBelow.onReceiveValue(null);
        }
        mUploadCallbackBelow = null;
    }

    /**
     * A returned data URI, as from a gallery pick, wins. With no intent or no data, the camera
     * wrote to imageUri, so that is sent instead. Cancel or failure sends null, which tells the
     * WebView that no file was chosen.
     */
    private void chooseAbove(int resultCode, Intent intent) {
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (intent != null) {
                Uri result = intent.getData();
                if (result != null) {
                    Uri[] results = new Uri[]{result};
                    mUploadCallbackAboveL.onReceiveValue(results);
                } else {
                    Uri[] results = new Uri[]{imageUri};
                    mUploadCallbackAboveL.onReceiveValue(results);
                }
            } else {
                Uri[] results = new Uri[]{imageUri};
                mUploadCallbackAboveL.onReceiveValue(results);
            }
        } else {
            mUploadCallbackAboveL.onReceiveValue(null);
        }
        mUploadCallbackAboveL = null;
    }

    /**
     * Asks the media scanner to index imageUri so a new photo shows up in gallery apps.
     */
    private void updatePhotos() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        sendBroadcast(intent);
    }

    public class WebAppInterface {
        Context mContext;
        String version;

        WebAppInterface(Context context, String version) {
            mContext = context;
            this.version = version;
        }

        @JavascriptInterface
        public String getAppVersion() {
            return version;
        }

        /**
         * This constructor leaves version null, so getAppVersion returns null for an object built
         * with it.
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void openExternalLink(String url) {
            // Clearing the component and selector and adding the BROWSABLE category limit the view
            // intent to activities that accept browsable links.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        }

        @JavascriptInterface
        public void copyToClipboard(String text) {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        }

        @JavascriptInterface
        public void notifyNoDomainAvailable(String msg) {
            // Handle the callback from JavaScript
            Log.d("notifyNoDomainAvailable", msg);
            // Moves to the UI thread first; checkDomains then starts its own worker thread for the
            // probes.
            runOnUiThread(() -> {
                // Call checkDomains when no domain is available
                checkDomains();
            });
        }
    }

}
