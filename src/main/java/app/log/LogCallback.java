/*
 * Declares three callbacks: a JSON result with a current time and log id, a z_2 response, or an
 * IOException.
 */
package app.log;

import java.io.IOException;

import da.z_2;

import org.json.JSONObject;

public interface LogCallback {
    void onResult(JSONObject json, long currentTime, long logId);
    void onResponse(z_2 response);
    void onError(IOException e);
}
