package com.ixvora.ixvora;

import static com.ixvora.ixvora.ReferralHost.BID;
import static com.ixvora.ixvora.ReferralHost.CAMPAIGN;
import static com.ixvora.ixvora.ReferralHost.campaign;
import static com.ixvora.ixvora.ReferralHost.waitFor;
import static com.ixvora.ixvora.ReferralHost.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.ReferralBackend;

@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {
    private static final String LINK = "https://invite.example/c7?ir_ref=ASHA5";
    private final Application app = RuntimeEnvironment.getApplication();
    private ReferralBackend backend;
    private ActivityController<ShareScreen> controller;

    @Before
    public void startBackend() throws Exception {
        backend = new ReferralBackend().start();
        // sdkClosed is static and outlives a test; resetting it means a later true was set by this
        // test.
        IxvoRaSdk.sdkClosed = false;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private ShareScreen open() {
        Bundle params = new Bundle();
        params.putInt("campaignID", CAMPAIGN);
        // The screen reads its campaign id from this bundle under this extra key.
        Intent intent = new Intent().putExtra("com.ixvora.sdk.sharescreen.params", params);
        controller = Robolectric.buildActivity(ShareScreen.class, intent).setup();
        return controller.get();
    }

    /**
     * What the login screen leaves: the user in the prefs and, unless stats is null, the user file.
     */
    private void loggedIn(JSONObject stats) throws Exception {
        // UserFileWritten is true only when the user file below is written too.
        app.getSharedPreferences("IxvoRa", 0).edit().putString("email", "asha@mail.example").putString("fname", "Asha")
                .putString("mobile", "9876543210").putBoolean("UserFileWritten", stats != null).commit();
        if (stats != null) {
            ReferralHost.writeFile(app, "ir_user_" + BID + ".txt", new JSONObject().put("userID", 501)
                    .put("email", "asha@mail.example").put("fname", "Asha").put("referral_code", "ASHA5")
                    .put("userStats2", stats));
        }
    }

    private static JSONObject stats(String link) throws Exception {
        // Stats are keyed by the campaign id as a string.
        return new JSONObject().put("" + CAMPAIGN, new JSONObject().put("referral_link", link)
                .put("unique_code", "ASHA5-7").put("referral_stats", "<p>Invites sent: 2</p>"));
    }

    private static String page(ShareScreen screen) {
        // The page is the HTML last loaded into the WebView, not a URL.
        return shadowOf(screen.webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void userFileFillsTheScreenAndItsActionsWork() throws Exception {
        ReferralHost.setUp(app, backend, campaign(CAMPAIGN));
        loggedIn(stats(LINK));
        ShareScreen screen = open();
        View root = screen.getWindow().getDecorView();

        assertTrue(waitFor(() -> !screen.loadingDialog.isShowing()));
        // dispatchOnPreDraw returns true when a listener cancels the draw, so false means nothing
        // holds back the frames.
        assertFalse("the screen's frames are drawn", root.getViewTreeObserver().dispatchOnPreDraw());
        assertEquals(LINK, screen.linkView.getText().toString());
        assertEquals("<p>Asha, share ASHA5</p>", page(screen));
        assertNotNull(withText(root, "E-mail"));
        assertNotNull(withText(root, "WhatsApp"));

        withText(root, "Terms And Conditions").performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        withText(root, "My Referral Statistics").performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Every share icon is clicked; the next started activity is a chooser wrapping the
        // ACTION_SEND intent.
        for (ImageView icon : ReferralHost.views(root, ImageView.class)) {
            icon.performClick();
        }
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the link followed by the campaign's unique_code from the stats.
        assertEquals(LINK + " Join with code ASHA5-7", send.getStringExtra(Intent.EXTRA_TEXT));

        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", LINK));
        // Putting the link on the clipboard makes the open screen report one
        // referral_link_invites_app event.
        assertTrue(waitFor(() -> backend.events.size() == 1));
        assertEquals("referral_link_invites_app", backend.events.get(0).get("event"));

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(IxvoRaSdk.sdkClosed);
        controller.destroy();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", LINK));
        // Gives a late report time to reach the backend before the count is checked.
        Thread.sleep(300);
        assertEquals("a closed screen no longer reports copies", 1, backend.events.size());
    }

    @Test
    public void withoutUserFileTheRequestFillsTheScreen() throws Exception {
        JSONObject description = new JSONObject().put("home_head_text", "Hello {customer name}")
                .put("home_desc_text", "Code {referrer code}").put("home_simple_banner", "");
        ReferralHost.setUp(app, backend, campaign(CAMPAIGN).put("home_form_type", 1).put("description", description));
        loggedIn(null);
        ShareScreen screen = open();

        assertTrue(waitFor(() -> !screen.loadingDialog.isShowing()));
        assertEquals(LINK, screen.linkView.getText().toString());
        // The placeholders take the fname and referral code, and home_form_type 1 puts the head
        // text in h3 after a br.
        assertTrue(page(screen), page(screen).contains("<h3><br />Hello Asha</h3>"));
        assertTrue(page(screen), page(screen).contains("Code ASHA5"));
        assertFalse(screen.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw());
        // The screen saves the reply to the request as the user file.
        assertEquals(501, IxvoRaSdk.getInstance(app).readFile("ir_user_" + BID + ".txt").getInt("userID"));

        withText(screen.getWindow().getDecorView(), "E-mail").performClick();
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Asha invites you", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Use " + LINK));
    }

    @Test
    public void userFileWithoutTheCampaignIsRefreshedFromTheRequest() throws Exception {
        ReferralHost.setUp(app, backend, campaign(CAMPAIGN));
        // The file only has stats for another campaign, so the screen has to request the user
        // details.
        loggedIn(new JSONObject().put("3", new JSONObject()));
        ShareScreen screen = open();

        assertTrue(waitFor(() -> LINK.equals(screen.linkView.getText().toString())));
        assertTrue(waitFor(() -> !screen.loadingDialog.isShowing()));
        assertEquals("<p>Asha, share ASHA5</p>", page(screen));
    }

    @Test
    public void userFileMissingTheLinkEndsTheScreen() throws Exception {
        ReferralHost.setUp(app, backend, campaign(CAMPAIGN));
        // The entry for this campaign has no referral_link.
        loggedIn(new JSONObject().put("" + CAMPAIGN, new JSONObject().put("unique_code", "X")));
        ShareScreen screen = open();

        assertTrue(waitFor(screen::isFinishing));
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertTrue(IxvoRaSdk.sdkClosed);
    }

    @Test
    public void campaignMissingAKeyOrAFailedRequestEndsTheScreen() throws Exception {
        JSONObject campaign = campaign(CAMPAIGN);
        // Without shareBtns the campaign cannot be shown.
        campaign.remove("shareBtns");
        ReferralHost.setUp(app, backend, campaign);
        loggedIn(stats(LINK));
        ShareScreen screen = open();
        assertTrue(waitFor(screen::isFinishing));
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());

        ReferralHost.setUp(app, backend, campaign(CAMPAIGN));
        loggedIn(null);
        backend.stop();
        // The first screen already set it; reset so the offline screen must set it again.
        IxvoRaSdk.sdkClosed = false;
        ShareScreen offline = open();
        assertTrue("a failed request closes the screen", waitFor(offline::isFinishing));
        assertTrue(IxvoRaSdk.sdkClosed);
        // Started again, on a new free port, so the @After stop finds a running server.
        backend.start();
    }

    @Test
    public void widgetWithoutCampaignsEndsTheScreenWithOneMessage() throws Exception {
        ReferralHost.setUp(app, backend);
        // A widget file with a default campaign but no campaigns set up.
        ReferralHost.writeFile(app, "ir_widget_" + BID + ".txt", new JSONObject().put("default_campaign", CAMPAIGN));
        ShareScreen screen = open();

        assertTrue(waitFor(screen::isFinishing));
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > 0));
        Thread.sleep(200);
        // Runs whatever the main looper still holds, so a second toast would be counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
