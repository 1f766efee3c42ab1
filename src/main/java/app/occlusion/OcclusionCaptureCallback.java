/*
 * Receives each scanned snapshot, adds it to a list it shares with its caller, and decides how to
 * mask the screenshot bitmap. It can reuse the occluder's saved mask, paint the chosen snapshot's
 * rects in red with padding, or paint the whole visible WebView area in red. The decision reads
 * state kept on the ScreenshotOccluder, namely savedBitmap, hasSavedMask, pendingFrames,
 * frameCountdown, urlChanged and lastUrl, and also updates it. Outcomes therefore depend on
 * earlier calls and earlier captures. The result reaches occluder.listener.applyOcclusion only
 * when a listener is set.
 */
package app.occlusion;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import capture.CaptureState;

/** Collects scanned rect snapshots, paints the occlusion mask onto the screenshot bitmap and passes it to the occlusion handler. */
public final class OcclusionCaptureCallback implements Consumer {
    public final ScreenshotOccluder occluder;
    public final AtomicBoolean pending;
    /**
     * The list grows by one snapshot per accept call; the first two entries drive the similarity
     * and viewport checks, and every entry feeds the speed check.
     */
    public final ArrayList<ScrollRectSnapshot> snapshots;
    /**
     * Holds the target time in milliseconds; the snapshot whose timestamp is nearest to it is the
     * one whose rects get drawn.
     */
    public final AtomicLong referenceTime;
    public final WebView webView;
    public final Bitmap bitmap;
    public final boolean initialCapture;
    public final Activity activity;
    /**
     * Every drawing canvas is scaled by this factor before a rect is drawn, so rect coordinates
     * are multiplied by it on the bitmap.
     */
    public final float scale;
    public final CaptureState captureState;

    public OcclusionCaptureCallback(ScreenshotOccluder occluder, AtomicBoolean pending, ArrayList<ScrollRectSnapshot> snapshots, AtomicLong referenceTime, WebView webView, Bitmap bitmap, boolean initialCapture, Activity activity, float scale, CaptureState captureState) {
        this.occluder = occluder;
        this.pending = pending;
        this.snapshots = snapshots;
        this.referenceTime = referenceTime;
        this.webView = webView;
        this.bitmap = bitmap;
        this.initialCapture = initialCapture;
        this.activity = activity;
        this.scale = scale;
        this.captureState = captureState;
    }

    @Override
    public void accept(Object candidate) {
        WebView webView = this.webView;
        Bitmap bitmap = this.bitmap;
        ScrollRectSnapshot rectsInDp = (ScrollRectSnapshot) candidate;
        
        // This is set on every call and is not cleared anywhere in this class.
        pending.set(true);
        
        snapshots.add(rectsInDp);

        // Pick the snapshot taken closest to the reference time
        long targetTime = referenceTime.get();
        // The nearest snapshot is found by the smallest absolute time difference, and ties keep
        // the earlier entry. For example, with a target of 1000 and timestamps 980, 1030 and 1010,
        // the differences are 20, 30 and 10, so the third snapshot wins.
        ScrollRectSnapshot bestSnapshot = null;
        if (!snapshots.isEmpty()) {
            bestSnapshot = snapshots.get(0);
            long bestDiff = Math.abs((bestSnapshot != null ? bestSnapshot.timestamp : 0L) - targetTime);
            for (int i = 1; i < snapshots.size(); i++) {
                ScrollRectSnapshot s = snapshots.get(i);
                if (s != null) {
                    long diff = Math.abs(s.timestamp - targetTime);
                    if (diff < bestDiff) {
                        bestSnapshot = s;
                        bestDiff = diff;
                    }
                }
            }
        }

        // Reuse the saved mask when the first two snapshots differ
        try {
            // The first two snapshots count as very similar only if their union rects match
            // exactly (ratio 1), their rect counts are equal and their tops moved less than 6 dp.
            // At density 2.75 that threshold is round(16.5) = 17 px. Two snapshots with no rects
            // both yield ratio 1.
            if (snapshots.size() >= 2) {
                Rect u0 = ScreenshotOccluder.unionOf(snapshots.get(0).rects);
                Rect u1 = ScreenshotOccluder.unionOf(snapshots.get(1).rects);
                int realCount0 = snapshots.get(0).rects.size();
                int realCount1 = snapshots.get(1).rects.size();
                float overlap01 = ScreenshotOccluder.overlapRatio(u0, u1);
                int dy01 = Math.abs(u1.top - u0.top);
                int dyThreshold = Math.round(6 * webView.getContext().getResources().getDisplayMetrics().density);
                boolean first2VerySimilar = overlap01 >= 1.0f && realCount0 == realCount1 && dy01 < dyThreshold;
                if (!first2VerySimilar) {
                    Bitmap savedBitmap = occluder.savedBitmap;
                    // A saved mask of the same size is handed on as it is. A mask of a different
                    // size is stretched over the whole bitmap, because a null source rect draws
                    // the full saved bitmap into the destination rect.
                    if (savedBitmap != null && savedBitmap.getWidth() == bitmap.getWidth() && savedBitmap.getHeight() == bitmap.getHeight()) {
                        if (occluder.listener != null) {
                            occluder.listener.applyOcclusion(savedBitmap);
                        }
                        return;
                    } else if (savedBitmap != null) {
                        Canvas c = new Canvas(bitmap);
                        c.drawBitmap(savedBitmap, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
                        if (occluder.listener != null) {
                            occluder.listener.applyOcclusion(bitmap);
                        }
                        return;
                    }
                }
            }
        } catch (Throwable ignored) {}

        int idxSelected = snapshots.indexOf(bestSnapshot);
        if (bestSnapshot != null) {
            long selectedDiffMs = Math.abs(bestSnapshot.timestamp - referenceTime.get());
        }

        try {
            Rect u0 = snapshots.size() > 0 ? ScreenshotOccluder.unionOf(snapshots.get(0).rects) : new Rect();
            Rect u1 = snapshots.size() > 1 ? ScreenshotOccluder.unionOf(snapshots.get(1).rects) : new Rect();
            ScreenshotOccluder.overlapRatio(u0, u1);
            double maxSpeed = 0.0;
            for (int i = 1; i < snapshots.size(); i++) {
                ScrollRectSnapshot a = snapshots.get(i - 1);
                ScrollRectSnapshot b = snapshots.get(i);
                long dt = Math.max(1L, b.timestamp - a.timestamp);
                double dist = Math.hypot(b.scrollX - a.scrollX, b.scrollY - a.scrollY);
                double v = dist / dt * 1000.0;
                maxSpeed = Math.max(maxSpeed, v);
                String.format("%.0f", v);
                snapshots.size();
            }
            String.format("%.0f", maxSpeed);
            if (snapshots.size() > 0) {
                int c0 = snapshots.get(0).rects.size();
            }
            if (snapshots.size() > 1) {
                int c1 = snapshots.get(1).rects.size();
            }
            if (snapshots.size() > 0) {
                int sx0 = snapshots.get(0).scrollX, sy0 = snapshots.get(0).scrollY;
            }
            if (snapshots.size() > 1) {
                int sx1 = snapshots.get(1).scrollX, sy1 = snapshots.get(1).scrollY;
            }
        } catch (Throwable ignored) {}

        // A changed, non-null URL marks urlChanged and records the URL. A null URL, or a getUrl
        // call that throws, leaves both fields as they were.
        String currentUrl = null;
        try { currentUrl = webView.getUrl(); } catch (Throwable ignored) {}
        if (currentUrl != null) {
            if (occluder.lastUrl == null || !currentUrl.equals(occluder.lastUrl)) {
                occluder.urlChanged = 1;
                occluder.lastUrl = currentUrl;
            }
        }

        // When capture reports a bitmap size change and no countdown is running, two full-mask
        // frames are armed. This call paints full and drops the countdown to 1, the next call
        // paints full and drops it to 0, and then the regular path resumes.
        if (occluder.frameCountdown == 0 && initialCapture) {
            occluder.frameCountdown = 2;
        }

        if (occluder.frameCountdown <= 0) {
            // After a URL change, a saved mask of the right size is reused; otherwise the whole
            // area is painted. urlChanged is reset only when a listener was reached or the full
            // paint ran, so with no listener and a matching mask the flag carries into the rect
            // logic below.
            if (occluder.urlChanged > 0) {
                Bitmap savedBitmap = occluder.savedBitmap;
                if (savedBitmap == null || savedBitmap.getWidth() != bitmap.getWidth() || occluder.savedBitmap.getHeight() != bitmap.getHeight()) {
                    Rect fullRect = new Rect();
                    boolean hasFull = false;
                    // The fallback order for the area to paint is the WebView's visible rect, then
                    // the root view's visible rect, then the full bitmap.
                    try { hasFull = webView.getGlobalVisibleRect(fullRect); } catch (Throwable ignored) {}
                    if (!hasFull) { try { View root = activity.findViewById(android.R.id.content).getRootView(); if (root != null) hasFull = root.getGlobalVisibleRect(fullRect); } catch (Throwable ignored) {} }
                    if (!hasFull) fullRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    Canvas canvas = new Canvas(bitmap);
                    canvas.scale(scale, scale);
                    Paint paint = new Paint();
                    paint.setColor(Color.RED);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(fullRect, paint);
                    if (occluder.listener != null) occluder.listener.applyOcclusion(bitmap);
                    occluder.urlChanged = 0;
                    return;
                }
                if (occluder.listener != null) {
                    occluder.listener.applyOcclusion(occluder.savedBitmap);
                    occluder.urlChanged = 0;
                    return;
                }
            }
            boolean anyWithRects = false;
            for (ScrollRectSnapshot s : snapshots) {
                if (s != null && !s.rects.isEmpty()) { anyWithRects = true; break; }
            }
            // The viewport counts as having changed when the unions of the first two snapshots
            // differ at all, or when either union has zero area. For example, (0,0,100,50) against
            // (0,10,100,60) gives an intersection of 4000 over a union of 6000, a ratio of 0.67,
            // so it is flagged.
            boolean viewportDiffHigh = false;
            if (anyWithRects && snapshots.size() >= 2) {
                Rect u0 = ScreenshotOccluder.unionOf(snapshots.get(0).rects);
                Rect u1 = ScreenshotOccluder.unionOf(snapshots.get(1).rects);
                float overlap01 = ScreenshotOccluder.overlapRatio(u0, u1);
                viewportDiffHigh = (overlap01 < 1.0f)
                        || ((long)Math.max(0, u0.right - u0.left) * Math.max(0, u0.bottom - u0.top) == 0)
                        || ((long)Math.max(0, u1.right - u1.left) * Math.max(0, u1.bottom - u1.top) == 0);
            }
            // Fast scroll heuristic (px/sec): used only if anyWithRects
            boolean fastScrollHigh = false;
            // Speed in px/s comes from the scroll distance between consecutive snapshots, with the
            // time step floored at 1 ms to avoid dividing by zero. For example, scrollY moving
            // from 0 to 300 in 50 ms gives 6000 px/s. The threshold of 4 px/s means nearly any
            // scroll movement sets the flag.
            if (anyWithRects && snapshots.size() >= 2) {
                double speedMax = 0.0;
                for (int i = 1; i < snapshots.size(); i++) {
                    ScrollRectSnapshot a = snapshots.get(i - 1);
                    ScrollRectSnapshot b = snapshots.get(i);
                    long dt = Math.max(1L, b.timestamp - a.timestamp);
                    double dist = Math.hypot(b.scrollX - a.scrollX, b.scrollY - a.scrollY);
                    double v = dist / dt * 1000.0;
                    if (v > speedMax) speedMax = v;
                }
                fastScrollHigh = speedMax >= 4.0;
            }

            // When no snapshot has rects but a mask was saved earlier, one pending frame is used.
            // That frame takes captureState.cachedBitmap if its size matches and a listener
            // exists, and otherwise paints the full area red. Both flags are then cleared. Without
            // a saved mask, the code falls through to the drawing below.
            if (!anyWithRects) {
                if (occluder.hasSavedMask && (occluder.pendingFrames == 0)) {
                    occluder.pendingFrames = 1;
                }
                if (occluder.pendingFrames > 0) {
                    boolean applied = false;
                    if (captureState.cachedBitmap != null &&
                        ((Bitmap) captureState.cachedBitmap).getWidth() == bitmap.getWidth() &&
                        ((Bitmap) captureState.cachedBitmap).getHeight() == bitmap.getHeight() &&
                        occluder.listener != null) {
                        occluder.listener.applyOcclusion((Bitmap) captureState.cachedBitmap);
                        applied = true;
                    }
                    if (!applied) {
                        Rect fullRect = new Rect();
                        boolean hasFull = false;
                        try { hasFull = webView.getGlobalVisibleRect(fullRect); } catch (Throwable ignored) {}
                        if (!hasFull) { try { View root = activity.findViewById(android.R.id.content).getRootView(); if (root != null) hasFull = root.getGlobalVisibleRect(fullRect); } catch (Throwable ignored) {} }
                        if (!hasFull) fullRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        Canvas canvas = new Canvas(bitmap);
                        canvas.scale(scale, scale);
                        Paint paint = new Paint();
                        paint.setColor(Color.RED);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(fullRect, paint);
                        if (occluder.listener != null) occluder.listener.applyOcclusion(bitmap);
                    }
                    occluder.pendingFrames = 0;
                    occluder.hasSavedMask = false;
                    return;
                } else {
                    occluder.hasSavedMask = false;
                }
            }

            // The selected snapshot is empty while another one still has rects
            boolean hasMoreRects = false;
            // A chosen snapshot with no rects, while another snapshot does have rects, sends the
            // frame to the full-mask branch instead of drawing nothing.
            if (!viewportDiffHigh && !fastScrollHigh) {
                if (!snapshots.isEmpty() && bestSnapshot != null && bestSnapshot.rects.isEmpty()) {
                    for (ScrollRectSnapshot s : snapshots) {
                        if (s != null && s != bestSnapshot && !s.rects.isEmpty()) { hasMoreRects = true; break; }
                    }
                }
            }

            if (!viewportDiffHigh && !fastScrollHigh && !hasMoreRects) {
                if (bestSnapshot != null) {
                    List<Rect> rects = bestSnapshot.rects;
                    Canvas canvasRects = new Canvas(bitmap);
                    canvasRects.scale(scale, scale);
                    Paint paintRects = new Paint();
                    paintRects.setColor(Color.RED);
                    paintRects.setStyle(Paint.Style.FILL);
                    for (Rect r : rects) {
                        if (r == null) continue;
                        Rect occ = new Rect(r);
                        // Each rect grows by paddingX on the left and right and by paddingY on the
                        // top and bottom, with the left and top edges floored at 0. At density 2,
                        // paddingX is 12 and paddingY is 16, so (100,200,300,260) becomes
                        // (88,184,312,276).
                        occ.left = Math.max(0, occ.left - occluder.paddingX);
                        occ.top = Math.max(0, occ.top - occluder.paddingY);
                        occ.right = occ.right + occluder.paddingX;
                        int bx = occluder.paddingY;
                        // cutoutBottom is added to the bottom edge only when this bitmap's size
                        // differs from the occluder's last recorded size.
                        if (bitmap.getWidth() != occluder.lastWidth || bitmap.getHeight() != occluder.lastHeight) {
                            bx += occluder.cutoutBottom;
                        }
                        occ.bottom = occ.bottom + bx;
                        canvasRects.drawRect(occ, paintRects);
                    }
                    int drawn = rects.size();
                    // A mutable copy becomes the mask that later frames reuse; if copying fails,
                    // the previous savedBitmap is kept. hasSavedMask is set even when the list
                    // held no rects.
                    try { occluder.savedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true); } catch (Throwable ignored) {}
                    occluder.hasSavedMask = true;
                }
            } else {
                // The whole visible area is painted when the viewport changed, the scroll was
                // fast, or the chosen snapshot is empty while others have rects. hasSavedMask then
                // follows whether any snapshot had rects.
                Rect rectFromBits = new Rect();
                boolean hasFull = false;
                try { hasFull = webView.getGlobalVisibleRect(rectFromBits); } catch (Throwable ignored) {}
                if (!hasFull) { try { View root = activity.findViewById(android.R.id.content).getRootView(); if (root != null) hasFull = root.getGlobalVisibleRect(rectFromBits); } catch (Throwable ignored) {} }
                if (!hasFull) rectFromBits.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Canvas canvasFull = new Canvas(bitmap);
                canvasFull.scale(scale, scale);
                Paint paintFull = new Paint();
                paintFull.setColor(Color.RED);
                paintFull.setStyle(Paint.Style.FILL);
                canvasFull.drawRect(rectFromBits, paintFull);
                try { occluder.savedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true); } catch (Throwable ignored) {}
                occluder.hasSavedMask = anyWithRects;
            }

            if (occluder.listener != null) {
                occluder.listener.applyOcclusion(bitmap);
            }
        } else {
            Rect fullRect = new Rect();
            boolean hasFull = false;
            try { hasFull = webView.getGlobalVisibleRect(fullRect); } catch (Throwable ignored) {}
            if (!hasFull) { try { View root = activity.findViewById(android.R.id.content).getRootView(); if (root != null) hasFull = root.getGlobalVisibleRect(fullRect); } catch (Throwable ignored) {} }
            if (!hasFull) fullRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(scale, scale);
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(fullRect, paint);
            if (occluder.listener != null) {
                occluder.listener.applyOcclusion(bitmap);
            }
            // Each frame painted fully during a countdown uses up one of the frames armed for a
            // size change.
            occluder.frameCountdown--;
        }
    }
}
