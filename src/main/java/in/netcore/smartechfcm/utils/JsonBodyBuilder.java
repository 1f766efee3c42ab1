package in.netcore.smartechfcm.utils;

import java.util.Map;

import org.json.JSONObject;

public class JsonBodyBuilder {
    /**
     * The map as a JSON object text, one string field per entry.
     */
    public static String build(Map<String, String> fields) {
        // Every value becomes a JSON string, so numbers arrive quoted, e.g. "3".
        return new JSONObject(fields).toString();
    }
}
