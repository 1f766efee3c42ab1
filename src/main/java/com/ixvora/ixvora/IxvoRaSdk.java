package com.ixvora.ixvora;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Entry point of the referral SDK for its screens: its files, its events and the campaign screen.
 * The SDK's settings are in the preferences "IxvoRa"; "backend_url" points its requests at another
 * backend.
 */
public class IxvoRaSdk {
    /**
     * Set when the user leaves the SDK's screens.
     */
    public static boolean sdkClosed;
    /**
     * Shared by all instances and guarded by the IxvoRaSdk class lock, which putValue and
     * sendEvent both take.
     */
    private static final Map<String, String> values = new HashMap<>();
    private final Context context;

    private IxvoRaSdk(Context context) {
        // Keeps the application context, which outlives any activity passed in.
        this.context = context.getApplicationContext();
    }

    public static IxvoRaSdk getInstance(Context context) {
        // A new instance on each call; all state that outlives it is static or in the preferences.
        return new IxvoRaSdk(context);
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * Keeps a value that goes with every event the SDK sends, such as "ir-ref" for an install
     * that came from a referral.
     */
    public static synchronized void putValue(String key, String value) {
        values.put(key, value);
    }

    /**
     * The JSON object in the app's file of that name, or null when it is missing or not JSON.
     */
    public JSONObject readFile(String fileName) {
        try (InputStream in = context.openFileInput(fileName)) {
            // The \A delimiter makes next() return the whole file; an empty file throws here and
            // gives null.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            log("IxvoRaSdk", "Cannot read " + fileName + ": " + e);
            return null;
        }
    }

    /**
     * Reports the event to the backend, with the business and the SDK values, off the main
     * thread.
     */
    public void sendEvent(final String event) {
        SharedPreferences prefs = context.getSharedPreferences("IxvoRa", Context.MODE_PRIVATE);
        // bid defaults to 0 and bid_e to an empty string when never stored.
        final Uri.Builder builder = Uri.parse(prefs.getString("backend_url", "https://api.sharing-backend.example")).buildUpon()
                .path("campaign/mobile_app/event")
                .appendQueryParameter("bid", "" + prefs.getInt("bid", 0))
                .appendQueryParameter("bid_e", prefs.getString("bid_e", ""))
                .appendQueryParameter("event", event);
        // Read under the lock so a concurrent putValue cannot change the map during iteration.
        synchronized (IxvoRaSdk.class) {
            for (Map.Entry<String, String> value : values.entrySet()) {
                builder.appendQueryParameter(value.getKey(), value.getValue());
            }
        }
        // Runs on its own thread; a failure is only logged and the event is not sent again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
                    // Asking for the response code is what sends the request.
                    log("IxvoRaSdk", "Event " + event + ": " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    log("IxvoRaSdk", "Event " + event + " not sent: " + e);
                }
            }
        }).start();
    }

    /**
     * Opens the share screen of the campaign.
     */
    public void openCampaign(int campaignId) {
        Bundle params = new Bundle();
        params.putInt("campaignID", campaignId);
        Intent intent = new Intent(context, ShareScreen.class)
                .putExtra("com.ixvora.sdk.sharescreen.params", params)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
