package in.netcore.smartechfcm.sync;

import android.content.Context;

import in.netcore.smartechfcm.logging.Logger;
import in.netcore.smartechfcm.preferences.PreferenceHelper;
import in.netcore.smartechfcm.pushnotification.PushNotifier;
import in.netcore.smartechfcm.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sync step of push-amp: the reply {"pushes": [payload, ...], "more": bool} delivers each push
 * the way a Firebase push is delivered.
 */
public class SyncRequester {
    private static final String logTag = SyncRequester.class.getSimpleName();

    /**
     * Any exception, a malformed body or a missing "pushes" array included, gives (false, false).
     * Pushes handled before the failing one have already been delivered.
     */
    public static SyncResult sync(Context context, String replyBody) {
        try {
            JSONObject reply = new JSONObject(replyBody);
            JSONArray pushes = reply.getJSONArray("pushes");
            // This is read once per reply, so every push in it takes the same branch.
            boolean pushEnabled = PreferenceHelper.getInstance(context).isPushEnabled();
            for (int i = 0; i < pushes.length(); i++) {
                if (pushEnabled) {
                    PushNotifier.show(context, pushes.getJSONObject(i), 1);
                } else {
                    PushNotifier.handleSilent(context, pushes.getJSONObject(i), 1);
                }
            }
            // An absent "more" counts as no further pushes.
            return new SyncResult(true, reply.optBoolean("more", false));
        } catch (Exception e) {
            Logger.error(logTag, CommonUtils.getStackTrace(e));
            return new SyncResult(false, false);
        }
    }
}
