package com.ixvora.ixvora;

import static com.ixvora.ixvora.ReferralHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ReferralBackend;

@RunWith(RobolectricTestRunner.class)
public class InviteReferrerTest {
    /**
     * This is static because the framework creates HostReceiver itself. It is cleared before each
     * test.
     */
    static final List<String> forwarded = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private ReferralBackend backend;

    /**
     * A receiver the host app names in the referrer receiver's meta-data.
     */
    public static class HostReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            forwarded.add(intent.getStringExtra("referrer"));
        }
    }

    @Before
    public void nameTheHostReceiver() throws Exception {
        forwarded.clear();
        backend = new ReferralBackend().start();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Every receiver of the app, the referrer receiver included, gets "forward" meta-data
        // naming HostReceiver.
        for (ActivityInfo receiver : info.receivers) {
            receiver.metaData = new Bundle();
            receiver.metaData.putString("forward", HostReceiver.class.getName());
        }
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private void broadcast(String referrer) {
        // setPackage keeps the broadcast within the app.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", referrer));
        // Receivers run on the main looper, so it is drained before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void referrerWithIrRefIsStoredAndForwarded() throws Exception {
        // The referrer arrives URL-encoded. Decoded, it reads utm_source=mail&ir_ref=ASHA5, and
        // the ir_ref value is the one kept.
        broadcast("utm_source%3Dmail%26ir_ref%3DASHA5");

        assertEquals("ASHA5", app.getSharedPreferences("IxvoRa", 0).getString("ir_install_ref", null));
        assertEquals(1, forwarded.size());
        app.getSharedPreferences("IxvoRa", 0).edit().putString("backend_url", backend.url()).commit();
        IxvoRaSdk.getInstance(app).sendEvent("install");
        assertTrue(waitFor(() -> backend.events.size() == 1));
        // The event carries "1" under "ir-ref", not the stored code.
        assertEquals("1", backend.events.get(0).get("ir-ref"));
    }

    @Test
    public void referrerWithoutIrRefIsOnlyForwarded() {
        // A referrer without ir_ref still reaches the host receiver.
        broadcast("utm_source=mail");

        assertNull(app.getSharedPreferences("IxvoRa", 0).getString("ir_install_ref", null));
        assertEquals(1, forwarded.size());
    }
}
