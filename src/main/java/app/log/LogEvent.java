/*
 * Holds one immutable log record made of date, tag, level, screen and session data, a JSON params
 * object, a time, and device and app details. equals and hashCode cover all fourteen fields.
 * toString turns the record into a JSON string that adds two fixed keys, platform and sdkVersion,
 * and leaves out screenTag.
 */
package app.log;

import org.json.JSONException;
import org.json.JSONObject;

import K9.i_2;
import e.p_2;

public final class LogEvent {
    public final String date;
    public final String tag;
    public final String deviceId;
    public final String logLevel;
    public final float timeline;
    public final String screen;
    public final String screenTag;
    public final String sessionId;
    public final JSONObject params;
    public final long time;
    public final String os;
    public final String deviceModel;
    public final String appVersion;
    public final String bundleIdentifier;

    /**
     * Each argument is stored by reference, so the params JSONObject stays shared with the caller,
     * and later changes to it show up in equals, hashCode and toString.
     */
    public LogEvent(String date, String tag, String deviceId, String logLevel, float timeline, String screen, String screenTag, String sessionId, JSONObject params, long time, String os, String deviceModel, String appVersion, String bundleIdentifier) {
        i_2.e(tag, "tag");
        this.date = date;
        this.tag = tag;
        this.deviceId = deviceId;
        this.logLevel = logLevel;
        this.timeline = timeline;
        this.screen = screen;
        this.screenTag = screenTag;
        this.sessionId = sessionId;
        this.params = params;
        this.time = time;
        this.os = os;
        this.deviceModel = deviceModel;
        this.appVersion = appVersion;
        this.bundleIdentifier = bundleIdentifier;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LogEvent)) {
            return false;
        }
        LogEvent logEvent = (LogEvent) other;
        // Float.compare makes two NaN timelines equal and keeps 0.0f and -0.0f apart, which a
        // plain == would not do.
        return i_2.a(this.date, logEvent.date) && i_2.a(this.tag, logEvent.tag) && i_2.a(this.deviceId, logEvent.deviceId) && i_2.a(this.logLevel, logEvent.logLevel) && Float.compare(this.timeline, logEvent.timeline) == 0 && i_2.a(this.screen, logEvent.screen) && i_2.a(this.screenTag, logEvent.screenTag) && i_2.a(this.sessionId, logEvent.sessionId) && i_2.a(this.params, logEvent.params) && this.time == logEvent.time && i_2.a(this.os, logEvent.os) && i_2.a(this.deviceModel, logEvent.deviceModel) && i_2.a(this.appVersion, logEvent.appVersion) && i_2.a(this.bundleIdentifier, logEvent.bundleIdentifier);
    }

    @Override
    public final int hashCode() {
        // date, params and bundleIdentifier have hashCode called on them directly, so all three
        // must be non-null or this throws NullPointerException; the other fields are folded in
        // through the p_2 helpers with multiplier 31.
        int headHash = p_2.f(p_2.f(p_2.f(this.date.hashCode() * 31, 31, this.tag), 31, this.deviceId), 31, this.logLevel);
        int screenHash = p_2.f(p_2.f(p_2.f(p_2.d(this.timeline, headHash, 31), 31, this.screen), 31, this.screenTag), 31, this.sessionId);
        int paramsHash = (this.params.hashCode() + screenHash) * 31;
        int timeHash = p_2.g(this.time, paramsHash, 31);
        // 1 and 48524289 are the hash codes of the fixed platform and sdkVersion values.
        int tailHash = p_2.f(p_2.f(p_2.f(((Integer.hashCode(1) + timeHash) * 31 + 48524289) * 31, 31, this.os), 31, this.deviceModel), 31, this.appVersion);
        return this.bundleIdentifier.hashCode() + tailHash;
    }

    @Override
    public final String toString() {
        try {
            // The JSON keys deviceID and sessionID differ in case from the field names, so
            // anything reading this output must use the key spellings.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("date", this.date);
            jsonObject.put("timeline", Float.valueOf(this.timeline));
            jsonObject.put("logLevel", this.logLevel);
            jsonObject.put("tag", this.tag);
            jsonObject.put("params", this.params);
            jsonObject.put("deviceID", this.deviceId);
            jsonObject.put("sessionID", this.sessionId);
            jsonObject.put("screen", this.screen);
            jsonObject.put("platform", 1);
            jsonObject.put("sdkVersion", "3.7.3");
            jsonObject.put("deviceModel", this.deviceModel);
            jsonObject.put("time", this.time);
            jsonObject.put("appVersion", this.appVersion);
            jsonObject.put("os", this.os);
            jsonObject.put("bundleIdentifier", this.bundleIdentifier);
            String string = jsonObject.toString();
            i_2.d(string, "jsonObject.toString()");
            return string;
        } catch (JSONException e) {
            // The throw keyword only satisfies the compiler, since rethrow itself throws the
            // JSONException and never returns.
            throw rethrow(e);
        }
    }

    // Rethrows the checked exception unchanged without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
