/*
 * Receives Firebase Cloud Messaging callbacks. Incoming messages that carry a data map are turned
 * into a JSON object and handed to PushNotifier. The stored push-enabled flag decides whether
 * PushNotifier shows a notification or handles the message silently. Refreshed tokens are logged
 * and forwarded to EventTracker.
 */
package in.netcore.smartechfcm.pushnotification;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.RemoteMessage;

import in.netcore.smartechfcm.EventTracker;
import in.netcore.smartechfcm.logging.Logger;
import in.netcore.smartechfcm.preferences.PreferenceHelper;
import in.netcore.smartechfcm.utils.CommonUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    private static final String logTag = FirebaseMessagingService.class.getSimpleName();    

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (remoteMessage != null) {
            try {
                Bundle bundle = new Bundle();
                if (remoteMessage.getData().size() > 0) {
                    for (Map.Entry<String, String> entry : remoteMessage.getData()
                            .entrySet()) {
                        bundle.putString(entry.getKey(), entry.getValue());
                    }
                }

                // Messages with an empty data map get no further handling here.
                if (remoteMessage.getData().size() > 0) {
                    // The flag is read on every message, so a change in preferences applies from
                    // the next message on.
                    boolean isFCMPushEnabled = PreferenceHelper.getInstance(this)
                            .isPushEnabled();
                    // The payload object is built from the data map itself, so any value is kept.
                    JSONObject jsonObject = new JSONObject(remoteMessage.getData());
                    if (isFCMPushEnabled) {
                        PushNotifier.show(this, jsonObject, 0);
                    } else {
                        PushNotifier.handleSilent(this, jsonObject, 0);
                    }
                }
            } catch (JSONException e) {
                Logger.error(logTag, CommonUtils.getStackTrace(e));
            }
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Logger.debug(logTag, " Token: " + token);
        // Every new token is passed on as received; nothing here compares it with the previously
        // stored token.
        EventTracker.updateToken(getApplicationContext(), token);
    }
}
