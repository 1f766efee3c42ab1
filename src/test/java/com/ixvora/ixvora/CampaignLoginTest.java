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

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import com.ixvora.ixvora.ui.IRInActiveCampaign;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.ReferralBackend;

@RunWith(RobolectricTestRunner.class)
public class CampaignLoginTest {
    /**
     * Both login screens must behave the same, and most tests loop over this list.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(CampaignLogin.class, com.ixvora.ixvora.ui.CampaignLogin.class);
    private final Application app = RuntimeEnvironment.getApplication();
    private ReferralBackend backend;

    @Before
    public void startBackend() throws Exception {
        // Each test gets a fresh backend and writes its own campaign through ReferralHost.setUp.
        backend = new ReferralBackend().start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    static <T extends Activity> T open(Class<T> screen, int campaignId) {
        Bundle params = new Bundle();
        // The screens read the campaign id as an int from this bundle, not from a top-level extra.
        params.putInt("campaignID", campaignId);
        Intent intent = new Intent().putExtra("com.ixvora.sdk.campaignlogin.params", params);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Opens the screen, waits for its form, types into the fields given by hint and submits.
     */
    private Activity submit(Class<? extends Activity> screen, String... hintValues) throws Exception {
        Activity activity = open(screen, CAMPAIGN);
        // The form is built only after the campaign loads off the main thread, so the test waits
        // for "Register" first.
        assertTrue("form shown", waitFor(() -> withText(root(activity), "Register") != null));
        // dispatchOnPreDraw returns true when a listener cancels drawing. False means nothing
        // holds the form back.
        assertFalse("the form's frames are drawn", root(activity).getViewTreeObserver().dispatchOnPreDraw());
        // Only class and variation are compared, so extra flags on the fields do not fail the
        // check.
        int kind = InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION;
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, withText(root(activity), "Enter Name").getInputType() & kind);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, withText(root(activity), "Enter Email Address").getInputType() & kind);
        // Arguments come in hint/value pairs. An odd count throws on the missing value.
        for (int i = 0; i < hintValues.length; i += 2) {
            withText(root(activity), hintValues[i]).setText(hintValues[i + 1]);
        }
        withText(root(activity), "Register").performClick();
        return activity;
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private void assertLoggedIn(Activity activity) throws Exception {
        // A login finishes the screen. The checks below cover the ShareScreen intent, the stored
        // first name, the written flag and the user file keyed by BID.
        assertTrue(waitFor(activity::isFinishing));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareScreen.class.getName(), next.getComponent().getClassName());
        assertEquals(CAMPAIGN, next.getBundleExtra("com.ixvora.sdk.sharescreen.params").getInt("campaignID"));
        assertEquals("Asha", app.getSharedPreferences("IxvoRa", 0).getString("fname", null));
        assertTrue(app.getSharedPreferences("IxvoRa", 0).getBoolean("UserFileWritten", false));
        JSONObject user = IxvoRaSdk.getInstance(app).readFile("ir_user_" + BID + ".txt");
        assertEquals(501, user.getInt("userID"));
    }

    @Test
    public void loginStoresTheUserAndOpensTheShareScreen() throws Exception {
        ReferralHost.setUp(app, backend, campaign(CAMPAIGN));
        Activity activity = submit(CampaignLogin.class, "Enter Name", "Asha", "Enter Email Address", "asha@mail.example");
        assertLoggedIn(activity);
    }

    @Test
    public void otherVersionLogsInTheSameWay() throws Exception {
        ReferralHost.setUp(app, backend, campaign(CAMPAIGN));
        // This screen logs in with the e-mail alone.
        Activity activity = submit(com.ixvora.ixvora.ui.CampaignLogin.class, "Enter Email Address", "asha@mail.example");
        assertLoggedIn(activity);
    }

    @Test
    public void mobileLoginChecksTheNumber() throws Exception {
        ReferralHost.setUp(app, backend, campaign(CAMPAIGN).put("login_type", 2));
        // Five digits are refused with a toast and the screen stays open. Ten digits go through.
        Activity activity = submit(CampaignLogin.class, "Enter 10 digit mobile number", "98765");
        assertEquals("Enter Mobile Number", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());

        withText(root(activity), "Enter 10 digit mobile number").setText("9876543210");
        withText(root(activity), "Register").performClick();
        assertLoggedIn(activity);
    }

    @Test
    public void emptyEmailIsRefusedBeforeAnyRequest() throws Exception {
        ReferralHost.setUp(app, backend, campaign(CAMPAIGN));
        for (Class<? extends Activity> screen : SCREENS) {
            // Toasts are counted per screen, so the count is reset for each one.
            ShadowToast.reset();
            // With no values at all, the toast refuses the login before any request is sent.
            Activity activity = submit(screen);
            assertEquals("Enter Valid Email ID", ShadowToast.getTextOfLatestToast());
            assertTrue(!activity.isFinishing());
        }
    }

    @Test
    public void rejectedOrFailedLoginShowsTheMessage() throws Exception {
        ReferralHost.setUp(app, backend, campaign(CAMPAIGN));
        for (Class<? extends Activity> screen : SCREENS) {
            ShadowToast.reset();
            Activity activity = submit(screen, "Enter Email Address", "nobody@mail.example");
            assertTrue(waitFor(() -> ShadowToast.shownToastCount() == 1));
            // An e-mail the backend does not know gets the same message as an empty one, and the
            // spinner is removed.
            assertEquals("Enter Valid Email ID", ShadowToast.getTextOfLatestToast());
            assertTrue("the spinner goes", ReferralHost.views(root(activity), ProgressBar.class).isEmpty());

            // With the backend down the request fails, which gives a second toast while the screen
            // stays open.
            backend.stop();
            withText(root(activity), "Register").performClick();
            assertTrue("a failed request shows the message too", waitFor(() -> ShadowToast.shownToastCount() == 2));
            assertTrue(!activity.isFinishing());
            backend.start();
            // The next screen reads backend_url from prefs, so it is written again after the
            // restart.
            app.getSharedPreferences("IxvoRa", 0).edit().putString("backend_url", backend.url()).commit();
        }
    }

    @Test
    public void rejectionWithoutTheUserIdShowsTheMessage() throws Exception {
        // Port 0 takes any free port. This server answers 200 with no userID, and the screens must
        // treat that as a rejection.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply = "{\"Authentication\":\"failed\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        ReferralHost.setUp(app, backend, campaign(CAMPAIGN));
        app.getSharedPreferences("IxvoRa", 0).edit().putString("backend_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        for (Class<? extends Activity> screen : SCREENS) {
            ShadowToast.reset();
            Activity activity = submit(screen, "Enter Email Address", "asha@mail.example");
            assertTrue(screen.getName(), waitFor(() -> "Enter Valid Email ID".equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(ReferralHost.views(root(activity), ProgressBar.class).isEmpty());
        }
        server.stop(0);
    }

    @Test
    public void campaignMissingAFieldEndsTheScreen() throws Exception {
        JSONObject campaign = campaign(CAMPAIGN);
        // Removing this one field is enough for both screens to finish without showing the form.
        campaign.remove("tnc");
        ReferralHost.setUp(app, backend, campaign);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen, CAMPAIGN);
            assertTrue(screen.getName(), waitFor(activity::isFinishing));
            // Runs whatever the finishing screen posted before looking for the form.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(null, withText(root(activity), "Register"));
        }
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inactiveCampaignOpensTheInactiveScreen() throws Exception {
        ReferralHost.setUp(app, backend, campaign(CAMPAIGN));
        // Campaign 99 is not in the widget file, so the screen hands over to the inactive screen
        // with that id.
        Activity activity = open(com.ixvora.ixvora.ui.CampaignLogin.class, 99);

        assertTrue(waitFor(activity::isFinishing));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(IRInActiveCampaign.class.getName(), next.getComponent().getClassName());
        assertEquals(99, next.getIntExtra("campaignID", 0));
        Activity inactive = Robolectric.buildActivity(IRInActiveCampaign.class, next).setup().get();
        assertNotNull(withText(root(inactive), "This campaign is not active."));
    }

    @Test
    public void missingWidgetFileEndsTheScreen() throws Exception {
        // The prefs claim a widget file that was never written.
        app.getSharedPreferences("IxvoRa", 0).edit().putInt("bid", BID).putBoolean("WidgetFileWritten", true).commit();

        Activity login = open(CampaignLogin.class, CAMPAIGN);
        assertTrue(waitFor(login::isFinishing));
        assertTrue(waitFor(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast())));
        Activity other = open(com.ixvora.ixvora.ui.CampaignLogin.class, CAMPAIGN);
        assertTrue(waitFor(other::isFinishing));
        // The second screen also finishes, and it starts nothing.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
