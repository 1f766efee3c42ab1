// Stand-in for Firebase Messaging's RemoteMessage (not served from a public registry): the data
// payload of one message, taken from the extras of the intent that delivers it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    /**
     * Every string extra is a data entry, except Firebase's own "google." keys, "from" and
     * "collapse_key".
     */
    public RemoteMessage(Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Unlike Firebase, keeps "gcm." keys and "message_type" as data.
                if (value instanceof String && !key.startsWith("google.") && !key.equals("from") && !key.equals("collapse_key")) {
                    data.put(key, (String) value);
                }
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
