// Stand-in for the referral backend, which can't be had here: a loopback HTTP server that answers
// the SDK's userDetails request from the campaigns and users it is given and records the events
// the SDK reports.
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralBackend extends LoopbackServer<ReferralBackend> {
    /**
     * The query parameters of every event request, in order.
     */
    public final List<Map<String, String>> events = new ArrayList<>();
    private final List<String[]> campaigns = new ArrayList<>();
    private final List<String[]> users = new ArrayList<>();
    /**
     * The base url that the SDK's "backend_url" setting takes.
     */
    public String url() {
        return base();
    }

    /**
     * A campaign of the business bid, whose encoded id is bidE; referral links start with link.
     */
    public synchronized void campaign(int bid, String bidE, int campaignId, String link) {
        campaigns.add(new String[]{"" + bid, bidE, "" + campaignId, link});
    }

    /**
     * A user of the business bid, found by e-mail or mobile.
     */
    public synchronized void user(int bid, int userId, String fname, String email, String mobile, String referralCode) {
        users.add(new String[]{"" + bid, "" + userId, fname, email, mobile, referralCode});
    }

    @Override
    Reply handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String reply;
        try {
            if (path.equals("/campaign/mobile_app/userDetails")) {
                reply = userDetails(query).toString();
            } else if (path.equals("/campaign/mobile_app/event")) {
                events.add(query);
                reply = "{\"status\":\"ok\"}";
            } else {
                status = 404;
                reply = "{\"error\":\"not found\"}";
            }
        } catch (JSONException e) {
            status = 500;
            reply = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        return new Reply(status, reply);
    }

    /**
     * The user with the e-mail or mobile given, of the business whose bid and bid_e match, with
     * the link, code and invites sent for each campaign of the business; "failed" otherwise.
     */
    private JSONObject userDetails(Map<String, String> query) throws JSONException {
        String bid = query.get("bid");
        JSONObject stats = new JSONObject();
        boolean campaignFound = !query.containsKey("campaignID");
        for (String[] campaign : campaigns) {
            if (campaign[0].equals(bid) && campaign[1].equals(query.get("bid_e"))) {
                stats.put(campaign[2], new JSONObject().put("referral_link", campaign[3]));
                campaignFound |= campaign[2].equals(query.get("campaignID"));
            }
        }
        String email = query.get("email");
        String mobile = query.get("mobile");
        for (String[] user : users) {
            boolean same = email != null && !email.isEmpty() ? user[3].equals(email) : user[4].equals(mobile);
            if (campaignFound && stats.length() > 0 && user[0].equals(bid) && same) {
                int invites = 0;
                for (Map<String, String> event : events) {
                    invites += bid.equals(event.get("bid")) && "referral_link_invites_app".equals(event.get("event")) ? 1 : 0;
                }
                for (String campaignId : iterable(stats)) {
                    JSONObject campaign = stats.getJSONObject(campaignId);
                    campaign.put("referral_link", campaign.getString("referral_link") + "?ir_ref=" + user[5])
                            .put("unique_code", user[5] + "-" + campaignId)
                            .put("referral_stats", "<p>Invites sent: " + invites + "</p>");
                }
                return new JSONObject().put("Authentication", "success").put("userID", Integer.parseInt(user[1]))
                        .put("fname", user[2]).put("email", user[3]).put("mobile", user[4])
                        .put("referral_code", user[5]).put("userStats2", stats);
            }
        }
        return new JSONObject().put("Authentication", "failed").put("userID", 0);
    }

    private static List<String> iterable(JSONObject object) {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> it = object.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }
}
