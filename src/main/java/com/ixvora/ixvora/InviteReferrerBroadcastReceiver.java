/*
 * Handles the Play Store install-referrer broadcast. The referrer extra is URL-decoded and split
 * into key/value pairs. When an ir_ref key is present, IxvoRaSdk gets an "ir-ref" flag and the
 * ir_ref value is stored in the "IxvoRa" preferences as ir_install_ref. The same intent is then
 * passed to each receiver class named in this receiver's manifest meta-data.
 */
package com.ixvora.ixvora;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class InviteReferrerBroadcastReceiver extends BroadcastReceiver {

    public InviteReferrerBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Touching the extras forces them to be unparcelled; bail out if they are malformed
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                extras.containsKey(null);
            }
        } catch (Exception ignored) {
            return;
        }


        HashMap<String, String> referrerUrlKeyVals = new HashMap<>();

        // Any other action returns here, so neither parsing nor forwarding happens.
        if(!intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            return;
        }

        String referrer = intent.getStringExtra("referrer");
        if (referrer == null || referrer.length() == 0) {
            return;
        }

        try {
            referrer = URLDecoder.decode(referrer, "UTF-8");

            // Decoding runs before splitting, so an encoded & or = inside a value also acts as a
            // separator. For example, "a=1&ir_ref=abc&b" yields {a=1, ir_ref=abc, b=""}.
            String[] split = referrer.split("&");

            for (String keyVal : split) {
                String[] keyValPair = keyVal.split("=");
                // Only the segment after the first "=" is kept, so "x=1=2" stores "1".
                String value = keyValPair.length > 1 ? keyValPair[1] : "";
                // A repeated key keeps its last value.
                referrerUrlKeyVals.put(keyValPair[0], value);

            }

            // "ir_ref=" has no text after "=", so it maps to "" rather than null; the flag is
            // still set and an empty string is stored.
            if (referrerUrlKeyVals.get("ir_ref") != null) {
                IxvoRaSdk.putValue("ir-ref", "1");

                SharedPreferences prefs = context.getSharedPreferences("IxvoRa", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("ir_install_ref", referrerUrlKeyVals.get("ir_ref"));
                prefsEditor.apply();
            }
        } catch (UnsupportedEncodingException ignored) {
            // Returning here also skips the forwarding below.
            return;
        }

        // Forward the broadcast to every receiver class listed in this receiver's meta-data
        try {
            final ComponentName component = new ComponentName(context, InviteReferrerBroadcastReceiver.class);
            final PackageManager manager = context.getPackageManager();
            final ActivityInfo receiverInfo = manager.getReceiverInfo(component, PackageManager.GET_META_DATA);
            final Bundle metaData = receiverInfo.metaData;
            if (metaData != null) {
                // Each meta-data value is read as a class name and instantiated through its
                // no-argument constructor. That receiver's onReceive runs synchronously with the
                // same context and intent. A failure on one entry is logged and the loop moves on
                // to the next.
                for (final String key : metaData.keySet()) {
                    final String className = metaData.getString(key);
                    try {
                        final Class<?> clazz = Class.forName(className);
                        final BroadcastReceiver receiver = (BroadcastReceiver) clazz.newInstance();
                        receiver.onReceive(context, intent);
                    } catch (final ClassNotFoundException e) {
                        Log.e("Ixvora", "Exception while forwarding broadcast", e);
                    } catch (final InstantiationException e) {
                        Log.e("Ixvora", "Exception while forwarding broadcast", e);
                    } catch (final IllegalAccessException e) {
                        Log.e("Ixvora", "Exception while forwarding broadcast", e);
                    }
                }
            }
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e("Ixvora", "NameNotFoundException", e);
        }


    }
}
