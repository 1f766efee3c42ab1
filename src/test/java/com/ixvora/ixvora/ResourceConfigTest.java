package com.ixvora.ixvora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceConfigTest {
    private final ResourceConfig settings = new ResourceConfig(RuntimeEnvironment.getApplication());

    @Test
    public void rgbaComesAlphaFirstForColorArgb() {
        // Alpha 0.5 × 255 = 127.5 comes back as 128 and moves to the front, the order Color.argb
        // takes.
        assertArrayEquals(new int[]{128, 10, 20, 30}, settings.parseRgba("rgba(10, 20, 30, 0.5)"));
    }

    @Test
    public void missingResourcesGiveTheFallbacks() {
        assertEquals("Register", settings.getString("ir_login_buttonText", "Register"));
        assertEquals(10, settings.getInt("ir_MobieNoDigitLimit", 10));
        assertEquals(Color.WHITE, settings.getColor("ir_share_screen_background_color", "#ffffff"));
        // This key exists as a resource, so its value wins over the empty fallback.
        assertEquals("Enter %d digit mobile number", settings.getString("ir_login_userMobileHint", ""));
    }
}
