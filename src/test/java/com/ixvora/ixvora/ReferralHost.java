package com.ixvora.ixvora;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.ReferralBackend;

/**
 * Does the host app's part for the referral screens: what the SDK's set-up leaves on a device
 * (prefs bid, bid_e, the widget file, the backend setting), and a look at the screens.
 */
public class ReferralHost {
    /**
     * These three values must match across the widget file, the prefs and the backend stubs.
     */
    static final int BID = 41;
    static final String BID_E = "b41e";
    static final int CAMPAIGN = 7;

    /**
     * A campaign of the widget file: e-mail login with a plain HTML box and share buttons.
     */
    static JSONObject campaign(int campaignId) throws Exception {
        // The field names are the ones the screens read. Removing tnc alone makes both login
        // screens finish.
        return new JSONObject()
                .put("campaignID", campaignId).put("actionbar_enabled", 1)
                .put("login_type", 1).put("login_form_type", 0).put("boxDesc", "<p>Join the invite program</p>")
                .put("tnc", "<p>Terms</p>").put("howItWorks", "<p>Invite friends</p>")
                .put("shareText", "Join with code {unique code}").put("whatsapp", "Hi from {customer name}")
                .put("inviteMail", "Use {referral link}").put("inviteMailSubj", "{customer name} invites you")
                .put("shareBtns", new JSONArray().put("1").put("3").put("9"))
                .put("home_form_type", 0).put("description", "<p>{customer name}, share {referrer code}</p>");
    }

    static void setUp(Context context, ReferralBackend backend, JSONObject... campaigns) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject campaign : campaigns) {
            list.put(campaign);
        }
        // The file name carries BID, so it must agree with the "bid" pref written next.
        writeFile(context, "ir_widget_" + BID + ".txt", new JSONObject().put("default_campaign", CAMPAIGN).put("campaigns", list));
        context.getSharedPreferences("IxvoRa", 0).edit().putInt("bid", BID).putString("bid_e", BID_E)
                .putBoolean("WidgetFileWritten", true).putString("backend_url", backend.url()).commit();
        // The backend answers for this bid and campaign and knows one user, id 501, which
        // assertLoggedIn expects.
        backend.campaign(BID, BID_E, CAMPAIGN, "https://invite.example/c7");
        backend.user(BID, 501, "Asha", "asha@mail.example", "9876543210", "ASHA5");
    }

    static void writeFile(Context context, String name, JSONObject json) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file of that name.
        try (FileOutputStream out = context.openFileOutput(name, 0)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Runs the main looper until the condition holds, as the screens' threads and loaders post to
     * it; false after ten seconds.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms make the ten seconds, not counting time spent idling. The condition
        // is checked after each idle, so posted work runs first.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The walk is pre-order with the root included, so withText returns the outermost,
        // first-added match.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * The view whose text or hint is the one given, or null.
     */
    static TextView withText(View root, String text) {
        for (TextView view : views(root, TextView.class)) {
            // String.valueOf turns a null hint into "null", so a search for "null" would match any
            // view without a hint.
            if (text.equals(String.valueOf(view.getText())) || text.equals(String.valueOf(view.getHint()))) {
                return view;
            }
        }
        return null;
    }
}
