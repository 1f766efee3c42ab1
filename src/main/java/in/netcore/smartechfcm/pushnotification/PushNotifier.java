package in.netcore.smartechfcm.pushnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import in.netcore.smartechfcm.logging.Logger;
import in.netcore.smartechfcm.preferences.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivers a push payload {"title", "message", ...}: as a notification, or silently.
 */
public class PushNotifier {
    private static final String logTag = PushNotifier.class.getSimpleName();
    static final String CHANNEL_ID = "smartech_push";

    /**
     * Posts the payload's title and message; source is 0 for a Firebase push and 1 for one that
     * push-amp fetched. Each payload is its own notification, and one shown again replaces itself.
     * A payload without a message throws JSONException and shows nothing.
     */
    public static void show(Context context, JSONObject payload, int source) throws JSONException {
        // Read first, so a payload without a message throws before any channel is created.
        String message = payload.getString("message");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeating this with the same id does not reset the channel's settings.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push notifications", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(payload.optString("title"))
                .setContentText(message)
                .setAutoCancel(true);
        Logger.debug(logTag, "Push from source " + source);
        // Equal payload texts give equal ids, but a different key order in the JSON gives another
        // id.
        manager.notify(payload.toString().hashCode(), builder.build());
    }

    /**
     * Keeps the payload for the app, as the last silent push, without a notification.
     */
    public static void handleSilent(Context context, JSONObject payload, int source) {
        Logger.debug(logTag, "Silent push from source " + source);
        // Each silent push overwrites the one kept before.
        PreferenceHelper.getInstance(context).prefs.edit().putString("last_silent_push", payload.toString()).apply();
    }
}
