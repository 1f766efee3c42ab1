package com.ixvora.ixvora;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the optional "ir_*" resources by which the host app sets the SDK screens' texts, colours,
 * numbers and font, with a fallback for each one the app leaves out.
 */
public class ResourceConfig {
    private final Context context;
    /**
     * Caches each lookup by "type/name", misses (id 0) included, so getIdentifier runs once per
     * name.
     */
    private final Map<String, Integer> ids = new HashMap<>();
    private boolean widgetUnavailable;

    public ResourceConfig(Context context) {
        this.context = context;
    }

    private int id(String name, String type) {
        String key = type + "/" + name;
        Integer id = ids.get(key);
        if (id == null) {
            id = context.getResources().getIdentifier(name, type, context.getPackageName());
            ids.put(key, id);
        }
        return id;
    }

    /**
     * Forgets the resource ids looked up so far.
     */
    public void release() {
        ids.clear();
    }

    public int getStringResId(String name) {
        return id(name, "string");
    }

    /**
     * The id of the drawable of that name, or 0.
     */
    public int getResourceId(String name) {
        return id(name, "drawable");
    }

    public String getString(String name, String fallback) {
        int id = getStringResId(name);
        String value = id != 0 ? context.getString(id) : null;
        // An empty string counts as missing.
        return value == null || value.isEmpty() ? fallback : value;
    }

    public int getInt(String name, int fallback) {
        int id = id(name, "integer");
        return id != 0 ? context.getResources().getInteger(id) : fallback;
    }

    /**
     * The colour resource, or the fallback "#RRGGBB" when it is missing or fully transparent.
     */
    public int getColor(String name, String fallback) {
        int id = id(name, "color");
        // A colour of 0, fully transparent, cannot be told from a missing one and gives the
        // fallback.
        int color = id != 0 ? context.getResources().getColor(id) : 0;
        return color != 0 ? color : Color.parseColor(fallback);
    }

    /**
     * The font asset named by "ir_fontStyle", or the default typeface.
     */
    public Typeface getTypeface() {
        String font = getString("ir_fontStyle", "");
        // The name is a path inside the app's assets folder.
        return font.isEmpty() ? Typeface.DEFAULT : Typeface.createFromAsset(context.getAssets(), font);
    }

    public int dpToPx(int dp) {
        // Adding 0.5 rounds to nearest: 15 dp at density 1.5 is 22.5, giving 23 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * "rgba(r, g, b, a)" with a from 0 to 1 as {alpha, red, green, blue}, each 0 to 255, in the
     * order Color.argb takes them.
     */
    public int[] parseRgba(String rgba) {
        // Throws when the parentheses are missing or there are fewer than four parts; "rgba(255,
        // 0, 0, 0.5)" gives {128, 255, 0, 0}.
        String[] parts = rgba.substring(rgba.indexOf('(') + 1, rgba.indexOf(')')).split(",");
        return new int[]{
                Math.round(Float.parseFloat(parts[3].trim()) * 255),
                Integer.parseInt(parts[0].trim()),
                Integer.parseInt(parts[1].trim()),
                Integer.parseInt(parts[2].trim())};
    }

    /**
     * Marks that the screen found no widget file to build from.
     */
    public void setWidgetUnavailable(boolean widgetUnavailable) {
        this.widgetUnavailable = widgetUnavailable;
    }
}
