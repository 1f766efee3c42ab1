/*
 * Holds occlusion state that persists between screenshots and starts each capture. capture sizes a
 * blank ARGB bitmap from ScreenMetrics for the current orientation, refreshes padding and the
 * largest cutout insets, and posts a CaptureRunnable to the WebView. queryOccludedRects runs a
 * script in the page, whose result passes through JsRectsCallback as a ScrollRectSnapshot to the
 * given consumer. OcclusionCaptureCallback reads and updates this object's public fields across
 * calls. The static helpers unionOf and overlapRatio compare the rect sets of snapshots.
 */
package app.occlusion;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.function.Consumer;

import capture.CaptureState;
import core.AppRoot;
import device.DisplayUtil;
import metrics.ScreenMetrics;
import screenshot.OcclusionHandler;
import settings.OcclusionSettings;

public final class ScreenshotOccluder {
    public int paddingX;            // px, added left/right/top
    public int paddingY;            // px, added to bottom
    /**
     * Each of the four cutout fields only grows, since capture keeps the maximum safe inset seen
     * so far.
     */
    public int cutoutTop;           // px, reserved top inset
    public int cutoutBottom;        // px, reserved bottom inset
    public int cutoutLeft;          // px, reserved left inset
    public int cutoutRight;         // px, reserved right inset
    public int lastWidth;           // px, last bitmap width seen
    public int lastHeight;          // px, last bitmap height seen
    public int frameCountdown;      // frames remaining to occlude fully
    public int urlChanged;          // 1 when URL changed recently
    public String lastUrl;          // last observed URL
    public int pendingFrames;       // pending occlude frames for skipped cases
    public boolean hasSavedMask;    // true when last non-empty mask was saved
    public Bitmap savedBitmap;      // last bitmap with mask applied
    /**
     * This is replaced on every capture call, and while it is null, masked bitmaps are not
     * delivered.
     */
    public OcclusionHandler listener;

    /** Compute intersection-over-union area ratio. */
    public static float overlapRatio(Rect a, Rect b) {
        int left = Math.max(a.left, b.left);
        int top = Math.max(a.top, b.top);
        int right = Math.min(a.right, b.right);
        int bottom = Math.min(a.bottom, b.bottom);
        // Areas are computed in long so that products of large int sides cannot overflow. For
        // example, (0,0,10,10) against (5,0,15,10) gives an intersection of 50 and a union of 150,
        // a ratio of 0.33; disjoint rects give 0.
        long inter = (long) Math.max(0, right - left) * Math.max(0, bottom - top);
        long uni = (long) Math.max(0, a.right - a.left) * Math.max(0, a.bottom - a.top)
                + (long) Math.max(0, b.right - b.left) * Math.max(0, b.bottom - b.top) - inter;
        if (uni <= 0) return 1.0f; // both areas are empty
        return (float) inter / (float) uni;
    }

    /** Compute bounding union of a list of rects. */
    public static Rect unionOf(ArrayList<Rect> rects) {
        // An empty list yields a zero rect. Android's Rect.union ignores an empty argument and
        // replaces an empty receiver, so empty rects do not stretch the bounds.
        if (rects.isEmpty()) return new Rect(0, 0, 0, 0);
        Rect u = new Rect(rects.get(0));
        for (int i = 1; i < rects.size(); i++) {
            u.union(rects.get(i));
        }
        return u;
    }

    /** Evaluate a script in the WebView that collects the screen rects of fields to occlude and pass them to the consumer. */
    public static void queryOccludedRects(Activity activity, WebView webView, int[] offsets, OcclusionSettings occlusionSettings, Consumer consumer) {
        // Scanned elements are inputs with a textual or empty type, password inputs, every input
        // when occlusionSettings is non-null, textareas, elements that are contenteditable or have
        // the input-field class, and elements with the occlude marker class. Each bounding rect is
        // shifted by the visual viewport offset, scaled by its zoom and by devicePixelRatio, then
        // offset by window.screenX/Y and the given offsets and truncated with parseInt. For
        // example, a CSS left of 10 at ratio 3 with zero offsets becomes 30.
        final String js = "(function(){var webviewX=" + offsets[0] + ";var webviewY=" + offsets[1] + 
          ";var occludeAllTextFields=" + (occlusionSettings != null) + ";var rects=[];" +
                "function hideInput(){var x=document.getElementsByTagName('input');" +
                "for(var i=0;i<x.length;i++){" +
                "var t='';try{t=(x[i].type||'').toLowerCase();}catch(e){}" +
          "var isTextual=(['text','email','number','search','tel','url','password','datetime','datetime-local','month','week','time','color'].indexOf(t)>=0)||t=='';" +
                "if(t==='password'||occludeAllTextFields||isTextual){var r=x[i].getBoundingClientRect();occlude(r);}}}" +
                "function hideTextarea(){try{var ta=document.getElementsByTagName('textarea');" +
                "for(var i=0;i<ta.length;i++){var r=ta[i].getBoundingClientRect();occlude(r);}}catch(e){}}" +
                "function hideEditableAndClass(){try{var nodes=document.querySelectorAll('[contenteditable],.input-field');" +
                "for(var i=0;i<nodes.length;i++){var r=nodes[i].getBoundingClientRect();occlude(r);}}catch(e){}}" +
                "function hideUxcamOccludeClass(){var x=document.getElementsByClassName('uxcam-occlude');" +
                "for(var i=0;i<x.length;i++){var r=x[i].getBoundingClientRect();occlude(r);}}" +
                "function getComputedViewportTranslation(){var t={x:0,y:0};try{if(window.visualViewport){" +
                "t.x=window.visualViewport.offsetLeft||0;" +
                "t.y=window.visualViewport.offsetTop||0;}}catch(e){}return t;}" +
                "function occlude(rect){var tr=getComputedViewportTranslation();" +
                "var scale=1;try{if(window.visualViewport&&window.visualViewport.scale){scale=window.visualViewport.scale;}}catch(e){}" +
                "var sx=(rect.left-tr.x)*scale;var sy=(rect.top-tr.y)*scale;" +
                "var sr=(rect.right-tr.x)*scale;var sb=(rect.bottom-tr.y)*scale;" +
                "var left=sx*window.devicePixelRatio+window.screenX+webviewX;" +
                "var top=sy*window.devicePixelRatio+window.screenY+webviewY;" +
                "var right=sr*window.devicePixelRatio+window.screenX+webviewX;" +
                "var bottom=sb*window.devicePixelRatio+window.screenY+webviewY;" +
                "rects.push([parseInt(left),parseInt(top),parseInt(right),parseInt(bottom)]);}" +
                "hideUxcamOccludeClass();hideInput();hideTextarea();hideEditableAndClass();" +
                "return JSON.stringify(rects);})()";
        // Root view's screen position, subtracted from the rects the script returns.
        int[] rootLoc = new int[]{0, 0};
        View root = activity.findViewById(android.R.id.content).getRootView();
        root.getLocationOnScreen(rootLoc);
        JsRectsCallback callback = new JsRectsCallback(rootLoc, webView, consumer);
        // evaluateJavascript runs asynchronously, and the callback receives the script's result
        // later on the UI thread.
        webView.evaluateJavascript(js, callback);
    }

    /** Recursively check whether {@code target} is {@code root} or one of its descendants. */
    public static boolean containsView(View root, WeakReference target) {
        // The search is depth-first and compares views by identity. A cleared weak reference
        // returns null and so never matches a non-null view.
        if (root == null) return false;
        if (target == null) return false;
        if (root == target.get()) return true;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (containsView(g.getChildAt(i), target)) return true;
            }
        }
        return false;
    }

    /** Start a new capture of the target WebView; the masked bitmap goes to {@code occlusionHandler}. */
    public final void capture(final Activity activity, final WeakReference target, final OcclusionSettings occlusionSettings, OcclusionHandler occlusionHandler) {
        if (activity == null || target == null || target.get() == null) return;
        listener = occlusionHandler;
        // The target must reference a WebView, or this cast fails.
        final WebView webView = (WebView) target.get();
        // Compute padding in pixels from current density
        float density2 = webView.getContext().getResources().getDisplayMetrics().density;
        // Padding is 6 dp horizontally and 8 dp vertically, converted to pixels; at density 2.625
        // this gives round(15.75) = 16 and round(21) = 21.
        paddingX = Math.round(6 * density2);
        paddingY = Math.round(8 * density2);
        ScreenMetrics screenShotBitmapUtil = ScreenMetrics.getInstance();
        int bitmapHeight;
        int bitmapWidth;
        if (DisplayUtil.isPortrait(activity)) {
            bitmapHeight = screenShotBitmapUtil.longEdge;
            bitmapWidth = screenShotBitmapUtil.shortEdge;
        } else {
            bitmapHeight = screenShotBitmapUtil.shortEdge;
            bitmapWidth = screenShotBitmapUtil.longEdge;
        }
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        float scale2 = ScreenMetrics.getInstance().density;

        if (AppRoot.instance == null) AppRoot.instance = new AppRoot();
        AppRoot app = AppRoot.instance;
        final CaptureState captureState = app.getCaptureState();
        // A size change marks the capture as initial, which arms the full-mask countdown in
        // OcclusionCaptureCallback. The first call always counts as initial, because lastWidth
        // starts at 0 and a created bitmap has a positive width.
        boolean initialCapture = bitmap.getWidth() != lastWidth
                || bitmap.getHeight() != lastHeight;

        lastWidth = bitmap.getWidth();
        lastHeight = bitmap.getHeight();

        // Track the largest display cutout insets seen
        try {
            // Display cutout insets exist only from API 28, and any failure while reading them is
            // ignored.
            if (Build.VERSION.SDK_INT >= 28) {
                View root = activity.findViewById(android.R.id.content).getRootView();
                WindowInsets wi = root != null ? root.getRootWindowInsets() : null;
                if (wi != null) {
                    DisplayCutout dc = wi.getDisplayCutout();
                    if (dc != null) {
                        cutoutTop = Math.max(cutoutTop, dc.getSafeInsetTop());
                        cutoutBottom = Math.max(cutoutBottom, dc.getSafeInsetBottom());
                        cutoutLeft = Math.max(cutoutLeft, dc.getSafeInsetLeft());
                        cutoutRight = Math.max(cutoutRight, dc.getSafeInsetRight());
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Posting queues the rest of the capture on the WebView's UI thread, after the state above
        // has been updated.
        webView.post(new CaptureRunnable(this, webView, bitmap, scale2, activity, occlusionSettings, target, initialCapture, captureState));
    }

}
