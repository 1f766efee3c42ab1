package com.ixvora.ixvora;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The bar the SDK screens show at their top: the title "ir_actionbar_title" (the app's name by
 * default) on the colour "ir_actionbar_color".
 */
public class ActionBarBuilder {
    private final Context context;

    public ActionBarBuilder(Context context) {
        this.context = context;
    }

    public View build() {
        ResourceConfig settings = new ResourceConfig(context);
        LinearLayout bar = new LinearLayout(context);
        // 56 dp high; at density 2.0 that is 112 px.
        bar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, settings.dpToPx(56)));
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(settings.getColor("ir_actionbar_color", "#2e7d32"));
        TextView title = new TextView(context);
        // Falls back to the app's label when the resource is missing or empty.
        title.setText(settings.getString("ir_actionbar_title", String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()))));
        title.setTextColor(settings.getColor("ir_actionbar_text_color", "#ffffff"));
        // Size in sp, the unit setTextSize uses by default.
        title.setTextSize(20);
        title.setTypeface(settings.getTypeface());
        title.setPadding(settings.dpToPx(16), 0, settings.dpToPx(16), 0);
        bar.addView(title);
        return bar;
    }
}
