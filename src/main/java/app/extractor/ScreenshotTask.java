package app.extractor;

import checks.Checks;

import api.InternalApi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Iterator;

import tracking.Metrics;

import core.AppRoot;

import screenshot.BitmapCallback;
import screenshot.CaptureConfig;
import screenshot.OcclusionManager;

import unit.UnitValue;

import collections.CollectionUtils;

/**
 * Base for screenshot tasks. It carries the request parameters and the result bitmap, records
 * dirty rectangles in the app-wide metrics, and then hands the bitmap to the request's callback.
 */
public abstract class ScreenshotTask {

    public InternalApi callback;
    public CaptureRequest params;
    public long timestamp;
    public Bitmap resultBitmap;

    /**
     * Needs params and rects to be non-null, since both are dereferenced directly. params.callback
     * must be a BitmapCallback.
     */
    public final void addRects(ArrayList rects) {
        CaptureRequest params = this.params;
        Bitmap resultBitmap = this.resultBitmap;
        // Lazily creates the AppRoot singleton on first use. This check-then-assign is not
        // synchronized.
        if (AppRoot.instance == null) {
            AppRoot.instance = new AppRoot();
        }
        AppRoot root = AppRoot.instance;
        Checks.checkNotNull(root);
        ArrayList results = new ArrayList<>(CollectionUtils.sizeOrDefault(rects));
        Iterator iterator = rects.iterator();
        Metrics metrics;
        while (true) {
            boolean hasNext = iterator.hasNext();
            // metrics is read before the exit check, so it is set even when rects is empty.
            metrics = root.metrics;
            if (!hasNext) {
                break;
            }
            Rect rect = (Rect) iterator.next();
            metrics.rects.add(rect);
            results.add(UnitValue.VALUE);
        }
        // The dirty flag is set after every call, even when no rectangle was added.
        metrics.dirty = true;
        // Each request field is cast to its expected type. A value of the wrong type throws
        // ClassCastException before deliver runs.
        ArrayList items = (ArrayList) params.items;
        OcclusionManager occlusionManager = (OcclusionManager) params.occlusionManager;
        CaptureConfig captureConfig = (CaptureConfig) params.captureConfig;
        String label = (String) params.label;
        ((BitmapCallback) params.callback).deliver((Activity) params.activity, resultBitmap, occlusionManager,
                captureConfig, label, items, params.options);
    }
}
