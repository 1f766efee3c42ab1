/*
 * Turns the string result of an evaluated script into a ScrollRectSnapshot and passes it to the
 * consumer. The script returns a JSON array of [left, top, right, bottom] arrays. Each rect is
 * shifted by the stored screen offset and clamped so no rect is inverted. The snapshot is stamped
 * with the current time and the WebView's scroll position. If the JSON fails to parse, a snapshot
 * with no rects is still delivered, so the consumer gets one snapshot per callback either way.
 */
package app.occlusion;

import android.graphics.Rect;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * ValueCallback handler for JavaScript-evaluated occlusion scan results.
 */
public final class JsRectsCallback implements ValueCallback {
    /**
     * offsets holds the screen position of the root view as {x, y}, and it is subtracted from
     * every returned rect.
     */
    public final int[] offsets; public final WebView webView; public final Consumer consumer;

    public JsRectsCallback(int[] offsets, WebView webView, Consumer consumer) {
        this.offsets = offsets; this.webView = webView; this.consumer = consumer;
    }

    @Override
    public void onReceiveValue(Object valueObj) {
        int[] loc = offsets; WebView wv = webView; Consumer consumer1 = consumer; String value = (String) valueObj;
        try {
            ArrayList<Rect> out = new ArrayList<>();
            if (value != null && value.length() > 1) {
                // The script returns the output of JSON.stringify, and evaluateJavascript
                // JSON-encodes that result again, so the value arrives wrapped in quotes; dropping
                // the first and last character leaves the bare array, for example
                // "[[10,20,110,60]]". A literal null result, however, becomes "ul" and fails to
                // parse.
                String inner = value.substring(1, value.length() - 1);
                JSONArray arr = new JSONArray(inner);
                for (int i = 0; i < arr.length(); i++) {
                    JSONArray r = arr.getJSONArray(i);
                    int l = r.getInt(0), t = r.getInt(1), rr = r.getInt(2), b = r.getInt(3);
                    Rect rect = new Rect();
                    // The shift can push values negative, so left and top are floored at 0 and
                    // right and bottom at left and top. With offsets {0, 63}, the rect [10, 20,
                    // 110, 60] becomes left 10, top 0, right 110, bottom 0, which is an empty rect
                    // rather than an inverted one.
                    rect.left = Math.max(0, l - loc[0]);
                    rect.top = Math.max(0, t - loc[1]);
                    rect.right = Math.max(rect.left, rr - loc[0]);
                    rect.bottom = Math.max(rect.top, b - loc[1]);
                    out.add(rect);
                }
            }
            int scrollX = 0, scrollY = 0;
            // If reading the scroll position fails, it stays at 0 and the snapshot is still sent.
            try {
                scrollX = wv.getScrollX();
                scrollY = wv.getScrollY();
            } catch (Throwable ignored) {}
            consumer1.accept(new ScrollRectSnapshot(out, System.currentTimeMillis(), scrollX, scrollY));
        } catch (JSONException e) {
            int scrollX = 0, scrollY = 0;
            try {
                scrollX = wv.getScrollX();
                scrollY = wv.getScrollY();
            } catch (Throwable ignored) {
                scrollX = 0;
                scrollY = 0;
            }
            consumer1.accept(new ScrollRectSnapshot(new ArrayList<>(), System.currentTimeMillis(), scrollX, scrollY));
        }
    }
}
