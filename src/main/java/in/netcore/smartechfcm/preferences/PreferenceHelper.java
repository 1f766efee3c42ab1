package in.netcore.smartechfcm.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, in the shared preferences "smartech_prefs".
 */
public class PreferenceHelper {
    public final SharedPreferences prefs;

    private PreferenceHelper(Context context) {
        prefs = context.getSharedPreferences("smartech_prefs", Context.MODE_PRIVATE);
    }

    public static PreferenceHelper getInstance(Context context) {
        // A new helper on each call; all of them read the same preferences file.
        return new PreferenceHelper(context);
    }

    public boolean isPushEnabled() {
        // Push counts as on until the key is stored.
        return prefs.getBoolean("push_enabled", true);
    }

    public String getAppId() {
        // An empty string when never stored.
        return prefs.getString("appid", "");
    }

    public String getGuid() {
        return prefs.getString("guid", "");
    }

    public long getLastSyncTime() {
        // In seconds, as the setter's parameter says; 0 means never synced.
        return prefs.getLong("last_sync_time", 0);
    }

    public void setLastSyncTime(long seconds) {
        // apply() writes to disk asynchronously; reads in this process see the value at once.
        prefs.edit().putLong("last_sync_time", seconds).apply();
    }

    public void setPanelStatus(int panelStatus) {
        prefs.edit().putInt("panel_status", panelStatus).apply();
    }

    public void setPendingFlag(int pending) {
        prefs.edit().putInt("pending_flag", pending).apply();
    }

    public void setBar(int bar) {
        prefs.edit().putInt("bar", bar).apply();
    }

    public void setXiaomiRegistered(int registered) {
        prefs.edit().putInt("xiaomi_registered", registered).apply();
    }

    public void setProfilePushSent(boolean sent) {
        prefs.edit().putBoolean("profile_push_sent", sent).apply();
    }
}
