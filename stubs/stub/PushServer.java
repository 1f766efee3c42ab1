// Stand-in for the push servers, which can't be had here: a loopback HTTP server that keeps every
// JSON body posted to it and answers the push-amp request from the pushes it was given.
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServer extends LoopbackServer<PushServer> {
    /**
     * How many pushes one push-amp reply carries at most; "more" tells that others wait.
     */
    public static final int PAGE = 10;

    /**
     * Every JSON body posted, as {"path": ..., "body": {...}}, in order.
     */
    public final List<JSONObject> received = new ArrayList<>();
    /**
     * Fields added to the reply to every post other than push-amp, such as "panelStatus".
     */
    public final JSONObject replyFields = new JSONObject();
    private final List<JSONObject> pushes = new ArrayList<>();
    public String url(String path) {
        return base() + path;
    }

    /**
     * Holds a push for the app, stamped with the current time in seconds.
     */
    public synchronized void push(String appId, JSONObject payload) throws JSONException {
        pushes.add(new JSONObject().put("appid", appId).put("ts", System.currentTimeMillis() / 1000).put("payload", payload));
    }

    public synchronized List<JSONObject> received(String path) throws JSONException {
        List<JSONObject> bodies = new ArrayList<>();
        for (JSONObject post : received) {
            if (post.getString("path").equals(path)) {
                bodies.add(post.getJSONObject("body"));
            }
        }
        return bodies;
    }

    @Override
    Reply handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
                reply = "{\"error\":\"POST only\"}";
            } else {
                JSONObject body = new JSONObject(read(exchange.getRequestBody()));
                String path = exchange.getRequestURI().getPath();
                received.add(new JSONObject().put("path", path).put("body", body));
                reply = (path.endsWith("/pushamp") ? pushAmp(body) : ok()).toString();
            }
        } catch (JSONException e) {
            status = 400;
            reply = "{\"error\":\"body is not a JSON object\"}";
        }
        return new Reply(status, reply);
    }

    private JSONObject ok() throws JSONException {
        JSONObject reply = new JSONObject(replyFields.toString());
        return reply.put("status", "ok");
    }

    /**
     * The app's pushes stamped after the last sync time "lts", oldest first, PAGE at most.
     */
    private JSONObject pushAmp(JSONObject request) throws JSONException {
        long lastSync = Long.parseLong(request.getString("lts"));
        JSONArray page = new JSONArray();
        int waiting = 0;
        for (JSONObject push : pushes) {
            if (push.getString("appid").equals(request.getString("appid")) && push.getLong("ts") > lastSync) {
                if (page.length() < PAGE) {
                    page.put(push.getJSONObject("payload"));
                } else {
                    waiting++;
                }
            }
        }
        return new JSONObject().put("pushes", page).put("more", waiting > 0);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
