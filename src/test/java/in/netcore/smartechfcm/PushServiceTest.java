package in.netcore.smartechfcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import in.netcore.smartechfcm.pushnotification.FirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("smartech_prefs", 0);

    /**
     * Starts the service with the intent Firebase delivers a message with.
     */
    private void deliver(String... keyValues) {
        Intent intent = new Intent(com.google.firebase.messaging.FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        // The stub drops "from" from the data, so only the pairs given become the payload.
        intent.putExtra("from", "sender");
        // Arguments come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        // The stub handles the message inside startCommand, so the asserts below need no waiting.
        Robolectric.buildService(FirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushShowsANotificationBuiltFromThePayload() {
        deliver("title", "Sale today", "message", "50% off at https://shop.example/a?b=c");

        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Sale today", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off at https://shop.example/a?b=c", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushGoesSilentWhenPushIsDisabled() throws Exception {
        // With push off the payload is kept in the prefs instead of shown.
        prefs.edit().putBoolean("push_enabled", false).commit();
        deliver("title", "Quiet", "message", "kept");

        assertEquals(0, shadowOf(notifications()).size());
        JSONObject kept = new JSONObject(prefs.getString("last_silent_push", null));
        assertEquals("kept", kept.getString("message"));
        // Only title and message are kept; "from" never reaches the payload.
        assertEquals(2, kept.length());
    }

    @Test
    public void emptyPushAndPushWithoutMessageAreDropped() {
        // An empty payload, then one without "message"; neither is shown nor kept.
        deliver();
        deliver("title", "no text");

        assertEquals(0, shadowOf(notifications()).size());
        assertNull(prefs.getString("last_silent_push", null));
    }

    @Test
    public void newTokenIsKeptForTheSdk() {
        Intent intent = new Intent(com.google.firebase.messaging.FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tok-2");
        Robolectric.buildService(FirebaseMessagingService.class, intent).create().startCommand(0, 1);

        assertEquals("tok-2", prefs.getString("token", null));
    }
}
