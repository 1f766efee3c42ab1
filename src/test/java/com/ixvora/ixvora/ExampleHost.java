package com.ixvora.ixvora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stub.ReferralBackend;

/**
 * The README's start example: a host app under Robolectric that sets the SDK up as a device has it,
 * opens the campaign login screen by its intent, saves a screenshot and prints what shows, then
 * delivers a push and a new token to the push service as Firebase does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReferralBackend backend = new ReferralBackend().start();
        // This sets up the same device state the tests use: widget file, prefs and a running
        // backend.
        ReferralHost.setUp(app, backend, ReferralHost.campaign(ReferralHost.CAMPAIGN));

        Bundle params = new Bundle();
        params.putInt("campaignID", ReferralHost.CAMPAIGN);
        Intent intent = new Intent(app, CampaignLogin.class).putExtra("com.ixvora.sdk.campaignlogin.params", params);
        Activity login = Robolectric.buildActivity(CampaignLogin.class, intent).setup().get();
        View root = login.getWindow().getDecorView();
        // The form appears only after the campaign loads, so the screenshot waits for it.
        if (!ReferralHost.waitFor(() -> ReferralHost.withText(root, "Register") != null)) {
            throw new AssertionError("the campaign login screen showed no form");
        }
        // NATIVE graphics mode makes this draw real pixels. createBitmap throws if the decor view
        // has zero width or height.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, and the target folder must already exist.
        File file = new File("target/campaign-login.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Campaign login screen, saved to " + file + ":");
        for (TextView view : ReferralHost.views(root, TextView.class)) {
            if (view.getVisibility() == View.VISIBLE) {
                // Empty fields are printed as their hint in brackets.
                System.out.println("  " + (view.getText().length() > 0 ? view.getText() : "[" + view.getHint() + "]"));
            }
        }
        // The push and token steps below run with the backend stopped.
        backend.stop();

        // Firebase delivers both messages and new tokens to the service with these actions. Each
        // intent gets its own service instance.
        Intent push = new Intent(com.google.firebase.messaging.FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("title", "Invite reward").putExtra("message", "Asha joined with your link: https://invite.example/c7");
        Robolectric.buildService(in.netcore.smartechfcm.pushnotification.FirebaseMessagingService.class, push).create().startCommand(0, 1);
        Intent token = new Intent(com.google.firebase.messaging.FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-1");
        Robolectric.buildService(in.netcore.smartechfcm.pushnotification.FirebaseMessagingService.class, token).create().startCommand(0, 1);
        for (Notification shown : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("Notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + " - " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // The token is read back from the push service's prefs.
        System.out.println("Push token kept: " + app.getSharedPreferences("smartech_prefs", 0).getString("token", null));
    }
}
