package in.netcore.smartechfcm;

import android.content.Context;

import in.netcore.smartechfcm.logging.Logger;
import in.netcore.smartechfcm.preferences.PreferenceHelper;

/**
 * Entry point for what the SDK tracks about the device.
 */
public class EventTracker {
    private static final String logTag = EventTracker.class.getSimpleName();

    /**
     * Keeps the push token that Firebase reports, replacing the one stored before.
     */
    public static void updateToken(Context context, String token) {
        Logger.debug(logTag, "Token updated");
        // apply() writes asynchronously; a null token removes the stored key.
        PreferenceHelper.getInstance(context).prefs.edit().putString("token", token).apply();
    }
}
