package com.ixvora.ixvora.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.ixvora.ixvora.ResourceConfig;

/**
 * Tells the user that the campaign asked for is not active.
 */
public class IRInActiveCampaign extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResourceConfig settings = new ResourceConfig(this);
        TextView message = new TextView(this);
        // Text and background follow the host's ir_* resources; the background shares its resource
        // with the share screen.
        message.setText(settings.getString("ir_inactive_campaign", "This campaign is not active."));
        message.setGravity(Gravity.CENTER);
        message.setTextSize(18);
        message.setTextColor(Color.DKGRAY);
        message.setBackgroundColor(settings.getColor("ir_share_screen_background_color", "#ffffff"));
        // The message alone fills the screen, with no action bar.
        setContentView(message);
    }
}
