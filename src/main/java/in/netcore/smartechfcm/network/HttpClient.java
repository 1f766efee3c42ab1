package in.netcore.smartechfcm.network;

import android.content.Context;

import in.netcore.smartechfcm.utils.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpClient {
    /**
     * The push-amp endpoint; the system property "smartech.pushamp.url" points it elsewhere.
     */
    public static final String PUSH_AMP_URL = "https://pushamp.push-service.example/api/v1/pushamp";

    public static HttpResponse postJson(String json) throws IOException {
        // The property is read on every call, so it can change at run time.
        return post(null, System.getProperty("smartech.pushamp.url", PUSH_AMP_URL), json);
    }

    /**
     * POSTs the JSON text and returns the status with the reply body (the error body for a
     * failed status).
     */
    public static HttpResponse post(Context context, String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 15 seconds each for connecting and reading; a timeout throws an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Status 400 and above is read from the error stream, which can be null, hence the
            // check below.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return new HttpResponse(status, body.toString("UTF-8"));
        } finally {
            // Runs on every path, including a thrown IOException.
            connection.disconnect();
        }
    }
}
