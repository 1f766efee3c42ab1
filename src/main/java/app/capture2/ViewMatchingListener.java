/*
 * One adapter class serves several unrelated callback interfaces. Each interface method casts the
 * shared target to the type it expects, so an instance only works for the interface its target
 * fits. kind chooses the branch in attach, which starts asynchronous camera work and returns a
 * label for it. onBitmapReady turns recent element snapshots held by an OcclusionTracker into
 * padded rectangles, using hidden counts that persist in the tracker between calls. apply sets up
 * a timed wait for a capture result when its input is true, and score rates a codec against a
 * track format.
 */
package app.capture2;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import async.AppLocalesState;
import async.AsyncTransform;

import availability.AvailabilityFetcher;

import codec.CodecInfo;
import codec.CodecSupport;
import codec.ScoreProvider;

import common.CommonUtils;

import conditions.ResultCondition;

import app.datastore.InternalApi;

import app.extractor.BitmapScreenshotTask;

import format.TrackFormat;

import futures.Box;
import futures.CompleterAttacher;
import futures.CompletionCallback;

import imagecapture.ImageAvailableListener;
import imagecapture.ImageReaderSource;
import imagecapture.StillCaptureSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import media.ImageSource;

import occlusion.OcclusionTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pipeline.CaptureCallbackAdapter;
import pipeline.CaptureResultDispatcher;
import pipeline.PostCaptureTask;
import pipeline.PreCaptureTask;
import pipeline.ResultListener;
import pipeline.ResultWaitTask;
import pipeline.ZslControl;

import screenshot.BitmapCallback;

import tasks.PendingTask;

import timeouts.TimeoutCallable;

import work.ExecutableFuture;

public final class ViewMatchingListener implements ViewMatcher, BitmapCallback, CompleterAttacher, AsyncTransform, ImageAvailableListener, ScoreProvider {
    /**
     * Only attach reads this value, to choose its branch; the other methods ignore it.
     */
    public final int kind;
    /**
     * Each method casts this to its own expected type, such as TrackFormat, ZslControl, Class[],
     * BitmapScreenshotTask, ResultWaitTask or a type specific to the attach branch.
     */
    public final Object target;

    public ViewMatchingListener(Object it, int i) {
        this.kind = i;
        this.target = it;
    }

    /**
     * Builds a still-capture attacher: kind 5, with the session as target.
     */
    public ViewMatchingListener(ResultWaitTask waitTask, StillCaptureSession session) {
        this.kind = 5;
        this.target = session;
    }

    @Override // codec.ScoreProvider
    public int score(Object obj) {
        int i = 1;
        CodecInfo request = (CodecInfo) obj;
        TrackFormat view = (TrackFormat) this.target;
        // i drops to 0 when the codec's MIME type equals neither the format's sample MIME type nor
        // its alternative MIME type.
        if (!request.mimeType.equals(view.sampleMimeType) && !request.mimeType.equals(CodecSupport.alternativeMimeType(view))) {
            i = 0;
        }
        // The result is 1 only when the MIME type matches and the codec supports the format
        // (called with false); any failure gives 0.
        return (i == 0 || !request.supportsFormat(view, false)) ? 0 : 1;
    }

    @Override // imagecapture.ImageAvailableListener
    public void onImageAvailable(ImageReaderSource reader) {
        ZslControl control = (ZslControl) this.target;
        // This throws NullPointerException if the target is null, before any image is acquired.
        control.getClass();
        try {
            ImageSource acquireLatestImage = reader.acquireLatestImage();
            // A null result means there is no new image, and nothing is queued.
            if (acquireLatestImage != null) {
                control.imageRingBuffer.enqueue(acquireLatestImage);
            }
        } catch (IllegalStateException e) {
            CommonUtils.warn("ZslControlImpl", "Failed to acquire latest image IllegalStateException = " + e.getMessage());
        }
    }

    @Override // app.capture2.ViewMatcher
    public boolean matches(View view) {
        boolean matched = false;
        int i = 0;
        while (true) {
            // Returns true at the first class the view is an instance of, subclasses included; an
            // empty array matches nothing.
            Class[] classes = (Class[]) this.target;
            if (i >= classes.length) {
                break;
            }
            if (classes[i].isInstance(view)) {
                matched = true;
                break;
            }
            i++;
        }
        return matched;
    }

    @Override // screenshot.BitmapCallback
    public void onBitmapReady(Bitmap bitmap) {
        BitmapScreenshotTask bitmapScreenshotTask = (BitmapScreenshotTask) this.target;
        // A null bitmap ends the call without storing anything or calling the listener.
        if (bitmap != null) {
            bitmapScreenshotTask.resultBitmap = bitmap;
            InternalApi internalApi = bitmapScreenshotTask.callback;
            long timestamp = bitmapScreenshotTask.timestamp;
            OcclusionTracker tracker = (OcclusionTracker) internalApi.delegate;
            // The window starts at the latest snapshot key strictly below timestamp minus 50. For
            // example, with timestamp 1000 and keys 900, 940 and 960, lowerKey(950) gives 940.
            Long startKey = (Long) tracker.snapshots.lowerKey(timestamp - 50);
            Long earlierKey = (Long) tracker.snapshots.lowerKey(timestamp - 60);
            // When no key lies that early, the window starts at the oldest snapshot instead.
            if (startKey == null && tracker.snapshots.size() > 0) {
                startKey = (Long) tracker.snapshots.firstKey();
            }
            Long endKey = null;
            try {
                // lastKey throws on an empty map; the catch leaves endKey null.
                endKey = (Long) tracker.snapshots.lastKey();
            } catch (Exception unused) {
            }
            // With no snapshots, the listener is still called, with an empty list.
            if (endKey == null || startKey == null) {
                tracker.listener.onRects(new ArrayList());
                return;
            }
            // Group the recorded elements of the time window by their key
            HashMap groupsByKey = new HashMap();
            // The window includes both ends and runs up to the newest snapshot, so snapshots after
            // the bitmap's timestamp are included.
            Iterator<Map.Entry<Long, String>> it = tracker.snapshots.subMap(startKey, true, endKey, true).entrySet().iterator();
            while (it.hasNext()) {
                try {
                    JSONArray items = new JSONArray(it.next().getValue());
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        String key = item.optString("key");
                        // Items from all snapshots in the window share one JSONArray per key, so
                        // an element seen in several snapshots forms one group.
                        JSONArray bucket = groupsByKey.containsKey(key) ? (JSONArray) groupsByKey.get(key) : new JSONArray();
                        bucket.put(item);
                        groupsByKey.put(key, bucket);
                    }
                } catch (JSONException e) {
                    Log.e("FlutterUXCam", "Error parsing JSON", e);
                }
            }
            ArrayList rects = new ArrayList();
            for (Map.Entry entry : (Set<Map.Entry>) groupsByKey.entrySet()) {
                String key = (String) entry.getKey();
                // hiddenCounts lives on the tracker and carries over between bitmaps; a key seen
                // for the first time starts at 0.
                HashMap hiddenCounts = tracker.hiddenCounts;
                if (!hiddenCounts.containsKey(key)) {
                    hiddenCounts.put(key, 0);
                }
                JSONArray group = (JSONArray) entry.getValue();
                Rect rect = new Rect();
                boolean anyVisible = false;
                // All points of a group are unioned into one bounding rect. Items without a point
                // change neither the rect nor the count.
                for (int i = 0; i < group.length(); i++) {
                    JSONObject point = group.optJSONObject(i).optJSONObject("point");
                    if (point != null) {
                        Rect pointRect = new Rect();
                        // The tracker's horizontal offset shifts only the x edges.
                        if (tracker.horizontalOffset != 0) {
                            pointRect.left = point.optInt("x0") + tracker.horizontalOffset;
                            pointRect.right = point.optInt("x1") + tracker.horizontalOffset;
                        } else {
                            pointRect.left = point.optInt("x0");
                            pointRect.right = point.optInt("x1");
                        }
                        pointRect.top = point.optInt("y0");
                        pointRect.bottom = point.optInt("y1");
                        rect.union(pointRect);
                        // anyVisible latches. Each point before the first visible item adds 1 to
                        // the key's hidden count, and from that item on the count is reset to 0.
                        // With a prior count of 1, visibilities false, false end at 3; false, true
                        // end at 0.
                        if (!anyVisible) {
                            anyVisible = group.optJSONObject(i).optBoolean("isVisible");
                        }
                        if (anyVisible) {
                            hiddenCounts.put(key, 0);
                        } else {
                            hiddenCounts.put(key, Integer.valueOf(((Integer) hiddenCounts.get(key)).intValue() + 1));
                        }
                    }
                }
                // Keys with a hidden count below 2 are reported, padded by 15 left and right and
                // 25 top and bottom. A point (10,100)-(50,140) becomes (-5,75)-(65,165). A group
                // with no points keeps an empty rect and is reported as (-15,-25)-(15,25).
                if (((Integer) hiddenCounts.get(key)).intValue() < 2) {
                    rect.left -= 15;
                    rect.right += 15;
                    rect.top -= 25;
                    rect.bottom += 25;
                    rects.add(rect);
                }
            }
            tracker.listener.onRects(rects);
        }
    }

    @Override // async.AsyncTransform
    public ExecutableFuture apply(Object obj) {
        ExecutableFuture executableFuture;
        Boolean bool = (Boolean) obj;
        ResultWaitTask waitTask = (ResultWaitTask) this.target;
        waitTask.getClass();
        // A null or false input skips the wait and returns the shared default future.
        if (Boolean.TRUE.equals(bool)) {
            long timeoutNanos = waitTask.timeoutNanos;
            ResultCondition condition = new ResultCondition(20);
            // For example, a timeout of 1,500,000,000 ns becomes 1500 ms.
            long millis = TimeUnit.NANOSECONDS.toMillis(timeoutNanos);
            ResultListener listener = new ResultListener(condition);
            CaptureResultDispatcher dispatcher = waitTask.dispatcher;
            // The listener must be registered with the dispatcher before results arrive, or its
            // result box never gets filled.
            dispatcher.addResultListener(listener);
            PendingTask followUp = new PendingTask(dispatcher, listener, 17);
            Box result = listener.result;
            // When the listener's result future completes, the follow-up task runs on the
            // dispatcher's executor.
            result.future.addListener(followUp, dispatcher.executor);
            // The returned future wraps the result box, the task's scheduler and the timeout in
            // milliseconds.
            executableFuture = android.support.v4.media.session.b_2.q(new TimeoutCallable(result, waitTask.scheduler, millis, 3));
        } else {
            executableFuture = AppLocalesState.DEFAULT_FUTURE;
        }
        return executableFuture;
    }

    @Override // futures.CompleterAttacher
    public Object attach(CompletionCallback completionCallback) {
        // Each case hands the callback to its work and returns a label. Kinds other than 3, 4, 5
        // and 7 take the fetcher branch, so their target must be an AvailabilityFetcher.
        switch (this.kind) {
            case 3:
                PreCaptureTask preCaptureTask = (PreCaptureTask) this.target;
                preCaptureTask.control.exposureHandler.triggerPreCapture(completionCallback);
                // The flag is set only after the trigger call returns, so an exception there
                // leaves it unset.
                preCaptureTask.state.preCaptureTriggered = true;
                return "AePreCapture";
            case 4:
                ((PostCaptureTask) this.target).control.captureHandler.invokePostCapture();
                // Post-capture is invoked synchronously, so the callback completes at once with
                // null.
                completionCallback.complete(null);
                return "invokePostCaptureFuture";
            case 5:
                CaptureCallbackAdapter callback = new CaptureCallbackAdapter(0, completionCallback);
                ((StillCaptureSession) this.target).submitCapture(callback);
                return "submitStillCapture";
            case 6:
            default:
                AvailabilityFetcher fetcher = (AvailabilityFetcher) this.target;
                ((Executor) fetcher.executor).execute(new PendingTask(fetcher, completionCallback, 18));
                return "FetchData for CameraAvailability";
            case 7:
                ((ResultListener) this.target).completer = completionCallback;
                return "waitFor3AResult";
        }
    }
}
