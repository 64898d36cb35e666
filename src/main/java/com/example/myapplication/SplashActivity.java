/*
 * Chooses a reachable site address before opening MainActivity. It first re-probes the address
 * saved in "app_prefs" by an earlier run. If that fails, it probes LOCAL_DOMAINS, then fetches the
 * JSON feed and probes the listed URLs, stopping at the first that answers. Each probe runs on a
 * new worker thread and posts its outcome back to the UI thread, which starts the next stage or
 * launches MainActivity with the address and candidate list and finishes the splash. If every
 * stage fails, the splash stays on screen with a toast.
 */
package com.example.myapplication;

import static android.content.ContentValues.TAG;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private static String appName = "vantapeak";
    private static String apiDomainListUrl = "https://domains.example/logo.png";

    private String selectedDomain;
    private List<String> apiDomainList = new ArrayList<>();
    /**
     * An empty fixed list, so the loop in checkDomains runs zero times and the flow always goes on
     * to the fetched feed.
     */
    private static final List<String> LOCAL_DOMAINS = Arrays.asList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);



        String lastSuccessfulDomain = getLastSuccessfulDomain();

        if (lastSuccessfulDomain != null) {
            selectedDomain = lastSuccessfulDomain;
            // On success only apiDomainUrl is passed, so MainActivity starts with an empty
            // candidate list until its own fetch fills it.
            checkDomainInBackground(lastSuccessfulDomain, () -> {
                Log.d(TAG, "last time: " + selectedDomain);
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.putExtra("apiDomainUrl", selectedDomain);
                startActivity(intent);
                finish();
            }, () -> {
                // The saved domain is unreachable, so look for another one
                selectedDomain = null;
                // Clearing selectedDomain first matters, because checkDomains treats any non-null
                // value as an address already found.
                checkDomains();
            });
        } else {
            checkDomains();
        }
    }

    /**
     * Probes one address off the UI thread, then runs exactly one of the two callbacks on the UI
     * thread; a null callback is skipped.
     */
    private void checkDomainInBackground(String domain, Runnable onSuccess, Runnable onFailure) {
        new Thread(() -> {
            boolean isAvailable = isUrlAvailable(domain);
            runOnUiThread(() -> {
                if (isAvailable) {
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                } else {
                    if (onFailure != null) {
                        onFailure.run();
                    }
                }
            });
        }).start();
    }

    private String getLastSuccessfulDomain() {
        SharedPreferences sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE);
        return sharedPreferences.getString("last_successful_domain", null);
    }

    private void saveLastSuccessfulDomain(String domain) {
        SharedPreferences sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("last_successful_domain", domain);
        editor.apply();
    }

    /**
     * Probes the local list and launches MainActivity on the first hit. Otherwise it fetches the
     * feed, and because the fetch completion runs on that fetch's worker thread, it is posted back
     * to the UI thread before checkImageDomains starts.
     */
    private void checkDomains() {
        new Thread(() -> {
            for (String domain : LOCAL_DOMAINS) {
                if (isUrlAvailable(domain)) {
                    selectedDomain = domain;
                    saveLastSuccessfulDomain(domain);
                    break;
                }
            }

            runOnUiThread(() -> {
                if (selectedDomain != null) {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    intent.putExtra("apiDomainUrl", selectedDomain);
                    // The copy is an ArrayList, which is Serializable and so fits the intent extra
                    // that MainActivity reads with getSerializableExtra.
                    intent.putExtra("apiDomainList", new ArrayList<>(apiDomainList));
                    startActivity(intent);
                    finish();
                } else {
                    fetchApiDomains(() -> runOnUiThread(() -> {
                        checkImageDomains();
                    }));
                }
            });
        }).start();
    }

    /**
     * Probes the fetched list in order and saves the first hit. The result goes into a final local
     * so the UI lambda can capture it. An empty list, as after a failed fetch, leads straight to
     * the toast.
     */
    private void checkImageDomains() {
        new Thread(() -> {
            String availableDomain = null;
            for (String imageDomain : apiDomainList) {
                if (isUrlAvailable(imageDomain)) {
                    availableDomain = imageDomain;
                    saveLastSuccessfulDomain(imageDomain); // Save the successful domain
                    break;
                }
            }

            final String finalAvailableDomain = availableDomain;
            runOnUiThread(() -> {
                if (finalAvailableDomain != null) {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    intent.putExtra("apiDomainUrl", finalAvailableDomain);
                    intent.putExtra("apiDomainList", new ArrayList<>(apiDomainList));
                    startActivity(intent);
                    finish();
                } else {
                    Log.d(TAG, "checkImageDomains: no urls");
                    Toast.makeText(SplashActivity.this, "No urls", Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /**
     * Same test as in MainActivity: HEAD request, 3-second connect and read timeouts, and any
     * status from 200 to 399 counts as reachable.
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
     * Same parsing as MainActivity's fetch, but the list is replaced even when empty; after a
     * failed fetch, checkImageDomains finds nothing to probe and shows the toast.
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
                // Logs the raw feed text before it is parsed, which helps trace JSON errors.
                Log.d(TAG, "Response received: " + apiResponse);

                JSONObject jsonObject = new JSONObject(apiResponse);
                JSONArray domains = jsonObject.getJSONArray("domains");

                for (int i = 0; i < domains.length(); i++) {
                    JSONObject domainObj = domains.getJSONObject(i);
                    String name = domainObj.getString("name");
                    if (appName.equals(name)) {
                        JSONArray urls = domainObj.getJSONArray("urls");
                        Log.d(TAG, "domain has " + urls.length() + " URLs.");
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
                apiDomainList = domainList;

                if (onFetchComplete != null) {
                    onFetchComplete.run();
                }
            }
        }).start();
    }

}
