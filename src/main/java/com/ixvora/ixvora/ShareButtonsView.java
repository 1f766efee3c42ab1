package com.ixvora.ixvora;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/**
 * The campaign's share buttons, by id: "1" e-mail (shareSubject, inviteMail), "2" SMS and "3"
 * WhatsApp (whatsp_txt); other ids have no button here ("9" is the share screen's referral-link
 * box).
 */
public class ShareButtonsView {
    private final Context context;
    private final List<String> buttonIds;
    private final Bundle share;

    public ShareButtonsView(Context context, List<String> buttonIds, Bundle share) {
        this.context = context;
        this.buttonIds = buttonIds;
        this.share = share;
    }

    /**
     * A row of the buttons, or null when the campaign asks for none of them.
     */
    public View getView() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Buttons follow the order of buttonIds; an unknown id adds nothing and a repeated id adds
        // a second button.
        for (String id : buttonIds) {
            String label = id.equals("1") ? "E-mail" : id.equals("2") ? "SMS" : id.equals("3") ? "WhatsApp" : null;
            if (label != null) {
                row.addView(button(label, id));
            }
        }
        return row.getChildCount() > 0 ? row : null;
    }

    /**
     * The button's chooser, with the share texts as they are when it is pressed.
     */
    private Intent chooser(String id, String label) {
        Intent intent;
        if (id.equals("1")) {
            // SENDTO with a bare mailto: scheme offers only mail apps.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                    .putExtra(Intent.EXTRA_SUBJECT, share.getString("shareSubject"))
                    .putExtra(Intent.EXTRA_TEXT, share.getString("inviteMail"));
        } else if (id.equals("2")) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
                    .putExtra("sms_body", share.getString("popup_shareText"));
        } else {
            // Every id other than 1 and 2 lands here, but only 3 gets a button, so only it reaches
            // this branch. Limited to one package; when that app is missing the chooser has no
            // target.
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.whatsapp")
                    .putExtra(Intent.EXTRA_TEXT, share.getString("whatsp_txt"));
        }
        return Intent.createChooser(intent, label);
    }

    private Button button(final String label, final String id) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.parseColor("#1976d2"));
        // Width 0 with weight 1 splits the row evenly among the buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Margins are in pixels, not dp.
        params.setMargins(8, 8, 8, 8);
        button.setLayoutParams(params);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without FLAG_ACTIVITY_NEW_TASK, so the context has to be an activity.
                context.startActivity(chooser(id, label));
            }
        });
        return button;
    }
}
