/*
 * Adapts one untyped target object to several unrelated callback and helper interfaces. Each
 * method casts target to the concrete type it needs, so a caller must pair methods with a matching
 * target, and any mismatch throws ClassCastException. The roles are: forwarding error events,
 * upload results and load notifications; closing a camera session after a configure failure;
 * opening a PDF from a Uri; and keeping a multimap inside an OpenHashMap. The class also assembles
 * a streaming period's track groups and rates image formats by SDK level. Several methods run
 * worker-thread session tracking against a SessionTracker whose host is a MeasurementHost,
 * coordinating through the pending-session flag and timestamps in MeasurementPrefs.
 */
package app.measurement;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import camera.CaptureSessionController;
import camera.SessionStates;
import collection.OpenHashMap;
import collection.OpenHashSet;
import composables.AppRoot;
import config.Option;
import drawing.CanvasScope;
import app.analytics.DisposeCallback;
import hls.SampleStreamGroup;
import hls.StreamingPeriod;
import image.ImageDecoderFactory;
import iteration.IteratorHelper;
import logging.CameraLog;
import media.FormatInfo;
import media.MimeTypeUtil;
import media.TrackGroupInfo;
import pdf.PdfSource;
import platform.SdkInfo;
import render.RenderUtils;
import renderer.Capabilities;
import source.Loadable;
import source.LoaderCallback;
import source.TrackGroupList;

public class ObjectDelegate implements ErrorReporter, UploadCallback, LoaderCallback, PdfSource, ImageDecoderFactory, DisposeCallback {
    /**
     * The object each method casts to its expected type. Its type is chosen by the constructor
     * used, or by direct assignment.
     */
    public Object target;

    public ObjectDelegate(Object target) {
        this.target = target;
    }

    // Draws the bounds of the unoccluded composables onto the scope's canvas
    public static final void drawOccludedRegions(ObjectDelegate delegate, CanvasScope scope) {
        ArrayList listWithReferenceUnoccludeComposable = new ArrayList<>();
        ArrayList isWithoutReferenceUnoccludeComposable = new ArrayList<>();
        // Creates the shared AppRoot singleton on first use, before its composable registry is
        // read.
        if (AppRoot.instance == null) {
            AppRoot.instance = new AppRoot();
        }
        AppRoot root = AppRoot.instance;
        List list = Collections.unmodifiableList(root.getComposableRegistry().occludeComposableList);
        for (Object item : list) {
            if (item != null) {
                throw new ClassCastException();
            }
            isWithoutReferenceUnoccludeComposable.add(null);
        }
        if (AppRoot.instance == null) {
            AppRoot.instance = new AppRoot();
        }
        ArrayList resolvedRects = new ArrayList<>();
        Iterator iterator = isWithoutReferenceUnoccludeComposable.iterator();
        if (iterator.hasNext()) {
            throw IteratorHelper.nextCastException(iterator);
        }
        listWithReferenceUnoccludeComposable.addAll(resolvedRects);
        Canvas canvas = scope.canvas;
        // The paint, drawing and tag lookup run only when at least one rectangle was collected.
        if (!listWithReferenceUnoccludeComposable.isEmpty()) {
            Paint paint = new Paint();
            paint.setColor(-65536);
            paint.setStrokeWidth(3.0F);
            paint.setStyle(Paint.Style.FILL);
            for (RectF rect : (ArrayList<RectF>) listWithReferenceUnoccludeComposable) {
                canvas.drawRect(rect, paint);
            }
            RenderUtils.tagFor(delegate);
            listWithReferenceUnoccludeComposable.toString();
        }
    }

    @Override
    public void logErrorEvent(String origin, String eventName, Bundle params) {
        // A non-empty origin throws IllegalStateException. With an empty or null origin, params
        // are logged as an "_err" event under origin "auto" at the current wall-clock time. The
        // two true flags are passed to logEventInternal unchanged.
        boolean empty = TextUtils.isEmpty(origin);
        EventLogger eventLogger = (EventLogger) this.target;
        if (!empty) {
            throw new IllegalStateException("Unexpected call on client side");
        }
        eventLogger.logEventInternal("auto", "_err", params, true, true, System.currentTimeMillis());
    }

    @Override
    public void onSuccess(Object result) {
        // The result is only cast and discarded. A non-null result that is not a Void makes the
        // cast throw.
        Void unused = (Void) result;
    }

    @Override
    public void onUploadComplete(String appId, int status, IOException error, byte[] response, Map headers) {
        ((ServiceCoordinator) target).onUploadResponse(appId, status, error, response, headers);
    }

    @Override
    public void onConfigureFailed(Throwable t) {
        CaptureSessionController captureSession = (CaptureSessionController) target;
        // The lock is held so that stopping the opener, reading the state and closing happen
        // together with respect to other users of sessionLock.
        synchronized (captureSession.sessionLock) {
            captureSession.opener.stop();
            int state = SessionStates.ordinalOf(captureSession.state);
            // The opener is stopped in every case. Only state ordinals 4, 5 or 6 lead to a warning
            // and finishClose, and a CancellationException is left without either.
            if ((state == 4 || state == 5 || state == 6) && !(t instanceof CancellationException)) {
                CameraLog.warn("CaptureSession", "Opening session with fail ".concat(SessionStates.nameOf(captureSession.state)), t);
                captureSession.finishClose();
            }
        }
    }

    @Override
    public PdfDocument openDocument(Context context, PdfiumCore pdfiumCore, String password) throws FileNotFoundException {
        // Opens the Uri target read-only through the context's ContentResolver and hands the
        // descriptor and password to Pdfium. A file that cannot be opened surfaces as
        // FileNotFoundException.
        return pdfiumCore.newDocument(context.getContentResolver().openFileDescriptor((Uri) target, "r"), password);
    }

    /**
     * Multimap insert. A key maps to a single value until a second, distinct value arrives, and
     * from then on it maps to an OpenHashSet of its values.
     */
    public void addToMap(Object value, Object element) {
        OpenHashMap map = (OpenHashMap) this.target;
        // findInsertIndex gives the slot of an existing key, or the complement of a free slot for
        // an absent key. For example, free slot 5 comes back as -6, and ~(-6) restores 5.
        int index = map.findInsertIndex(value);
        boolean isNew = index < 0;
        Object existing = isNew ? null : map.values[index];

        Object newValue = element;

        if (existing != null) {
            if (existing instanceof OpenHashSet) {
                ((OpenHashSet) existing).add(element);
                newValue = existing;
            } else if (existing != element) {
                OpenHashSet multimap = new OpenHashSet();
                multimap.add(existing);
                multimap.add(element);
                newValue = multimap;
            } else {
                newValue = existing;
            }
        }

        // A new key and its value are written straight into the parallel key and value arrays at
        // the freed slot.
        if (isNew) {
            int insertIndex = ~index;
            map.keys[insertIndex] = value;
            map.values[insertIndex] = newValue;
        } else {
            map.values[index] = newValue;
        }
    }

    public void finishLoad() {
        StreamingPeriod period = (StreamingPeriod) this.target;

        // Only continue once the last pending stream group has been prepared
        if (--period.pendingPrepareCount > 0) {
            return;
        }

        // Collect the track groups of every stream group
        SampleStreamGroup[] groups = period.streamGroups;
        // There are two passes. The first sums the group sizes so the array is exactly sized, and
        // the second copies track groups in streamGroups order. For example, groups of 2 and 3
        // fill assets[0..1] and then assets[2..4].
        int total = 0;
        for (SampleStreamGroup group : groups) {
            group.assertPrepared();
            total += group.trackGroups.length;
        }
        TrackGroupInfo[] assets = new TrackGroupInfo[total];
        SampleStreamGroup[] groups1 = period.streamGroups;
        int index = 0;
        for (SampleStreamGroup group : groups1) {
            group.assertPrepared();
            int count = group.trackGroups.length;
            int i = 0;
            while (i < count) {
                group.assertPrepared();
                assets[index] = group.trackGroups.get(i);
                i++;
                index++;
            }
        }

        // The combined list is stored before the callback runs, so onPrepared sees the finished
        // trackGroups.
        period.trackGroups = new TrackGroupList(assets);
        period.callback.onPrepared(period);
    }

    /**
     * Reverses addToMap. It removes one value under a key and reports whether that value was
     * present; an absent key gives false.
     */
    public boolean removeValue(Object value, Object element) {
        OpenHashMap map = (OpenHashMap) this.target;
        Object existing = map.get(value);
        boolean removed = false;
        if (existing == null) {
            return false;
        }
        if (existing instanceof OpenHashSet) {
            OpenHashSet multimap = (OpenHashSet) existing;
            boolean wasRemoved = multimap.remove(element);
            // The key is dropped once its set empties, so no empty set is left in the map. A set
            // that shrinks to one element stays a set.
            if (wasRemoved && multimap.isEmpty()) {
                map.remove(value);
            }
            return wasRemoved;
        }
        // A single stored value is matched with equals, not with the identity check that addToMap
        // uses.
        if (existing.equals(element)) {
            map.remove(value);
            removed = true;
        }
        return removed;
    }

    // 4 for image types that can be decoded on this SDK level, 1 for other images, 0 for non-images
    public int getImageSupport(FormatInfo format) {
        String mimeType = format.mimeType;
        if (mimeType != null && MimeTypeUtil.isImage(mimeType)) {
            int sdkInt = SdkInfo.sdkInt;
            // Unknown image types, and AVIF, HEIC or HEIF below their SDK floors, break out to the
            // generic image result. For example, image/heic on SDK 25 gives create(1, 0, 0, 0) and
            // on SDK 26 gives create(4, 0, 0, 0).
            switch (format.mimeType) {
                case "image/avif":
                    if (sdkInt >= 34) {
                        return Capabilities.create(4, 0, 0, 0);
                    }
                    break;
                case "image/heic":
                case "image/heif":
                    if (sdkInt >= 26) {
                        return Capabilities.create(4, 0, 0, 0);
                    }
                    break;
                case "image/jpeg":
                case "image/webp":
                case "image/bmp":
                case "image/png":
                    return Capabilities.create(4, 0, 0, 0);
                default:
                    break;
            }
            return Capabilities.create(1, 0, 0, 0);
        }
        return Capabilities.create(0, 0, 0, 0);
    }

    @Override
    public void onComplete(Loadable loadable) {
        StreamingPeriod period = (StreamingPeriod) this.target;
        // Notifies the period's callback regardless of which loadable finished.
        period.callback.onComplete(period);
    }

    public void checkForegroundSession() {
        SessionTracker foregroundMeasurement = (SessionTracker) this.target;
        foregroundMeasurement.checkOnWorkerThread();
        MeasurementHost measurement = (MeasurementHost) foregroundMeasurement.host;
        MeasurementPrefs prefs = measurement.prefs;
        MeasurementHost.checkPrefs(prefs);
        // When the session has timed out at the current time, a start is marked pending. The start
        // happens here only if the process importance is 100, the value the log line reports as
        // foreground. Otherwise the flag waits for onActivityResumed.
        if (prefs.isSessionTimedOut(System.currentTimeMillis())) {
            MeasurementPrefs prefs1 = measurement.prefs;
            MeasurementHost.checkPrefs(prefs1);
            prefs1.pendingSessionStart.setValue(true);
            ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(runningAppProcessInfo);
            if (runningAppProcessInfo.importance == 100) {
                Logger logger = measurement.logger;
                MeasurementHost.checkLogger(logger);
                logger.debugLog.log("Detected application was in foreground");
                startSession(System.currentTimeMillis());
            }
        }
    }

    public void onActivityResumed(long timestamp, boolean fromForeground) {
        SessionTracker foregroundMeasurement = (SessionTracker) this.target;
        foregroundMeasurement.checkOnWorkerThread();
        foregroundMeasurement.checkInitialized();
        MeasurementHost measurement = (MeasurementHost) foregroundMeasurement.host;
        MeasurementPrefs prefs = measurement.prefs;
        MeasurementHost.checkPrefs(prefs);
        // On timeout, the start is marked pending and the session listener is reset before the
        // timestamp is refreshed.
        boolean pastSessionStart = prefs.isSessionTimedOut(timestamp);
        MeasurementPrefs prefs1 = measurement.prefs;
        if (pastSessionStart) {
            MeasurementHost.checkPrefs(prefs1);
            prefs1.pendingSessionStart.setValue(true);
            measurement.getSessionListener().resetForNewSession();
        }
        MeasurementHost.checkPrefs(prefs1);
        // The last-session timestamp moves on every resume, so the timeout counts from the latest
        // activity. The pending flag may also be set by an earlier call such as
        // checkForegroundSession.
        prefs1.lastSessionTimestamp.set(timestamp);
        if (prefs1.pendingSessionStart.getValue()) {
            startSession(timestamp);
        }
    }

    public void startSession(long timestamp) {
        SessionTracker foregroundMeasurement = (SessionTracker) this.target;
        foregroundMeasurement.checkOnWorkerThread();
        MeasurementHost measurement = (MeasurementHost) foregroundMeasurement.host;
        // While measurement is disabled nothing changes, including the pending flag, so a pending
        // start survives until a later call.
        if (measurement.isEnabled()) {
            MeasurementPrefs prefs = measurement.prefs;
            MeasurementHost.checkPrefs(prefs);
            prefs.lastSessionTimestamp.set(timestamp);
            long elapsedRealtime = SystemClock.elapsedRealtime();
            Logger logger = measurement.logger;
            MeasurementHost.checkLogger(logger);
            logger.debugLog.logValue(elapsedRealtime, "Session started, time");
            // The session id is the start timestamp in whole seconds; for example, 5250 ms gives
            // id 5.
            long estimatedTimeElapsedSinceFirstStart = timestamp / 1000L;
            EventLogger eventLogger = measurement.eventLogger;
            MeasurementHost.checkComponent(eventLogger);
            // The id is set as the "_sid" user property, saved in prefs and sent with the "_s"
            // event. The pending flag is cleared before that event is logged.
            eventLogger.setUserPropertyInternal(timestamp, estimatedTimeElapsedSinceFirstStart, "auto", "_sid");
            MeasurementHost.checkPrefs(prefs);
            prefs.sessionId.set(estimatedTimeElapsedSinceFirstStart);
            prefs.pendingSessionStart.setValue(false);
            Bundle sessionParams = new Bundle();
            sessionParams.putLong("_sid", estimatedTimeElapsedSinceFirstStart);
            MeasurementHost.checkComponent(eventLogger);
            eventLogger.logEventAt(timestamp, sessionParams, "auto", "_s");
            String sessionReferrerStr = prefs.sessionReferrer.get();
            // An "_ssr" event carrying the saved referrer under "_ffr" follows only when a
            // non-empty referrer is stored.
            if (!TextUtils.isEmpty(sessionReferrerStr)) {
                Bundle sessionReferrerParams = new Bundle();
                sessionReferrerParams.putString("_ffr", sessionReferrerStr);
                MeasurementHost.checkComponent(eventLogger);
                eventLogger.logEventAt(timestamp, sessionReferrerParams, "auto", "_ssr");
            }
        }
    }

    public ObjectDelegate(int kind) {
        // Kind 8 wraps a new Option(15). Every other kind wraps an empty OpenHashMap for the
        // multimap methods.
        switch (kind) {
            case 8:
                target = new Option(15);
                return;
            default:
                target = new OpenHashMap();
                return;
        }
    }

    /**
     * Leaves target null until it is assigned through the public field.
     */
    public ObjectDelegate() {}
}
