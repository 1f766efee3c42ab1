/*
 * Finds text views to mask and measures them, and turns network errors into retry decisions and
 * delays. It also checks a camera session's use cases and features before handing the feature set
 * to a resolver, and prepares captured JPEG images using their EXIF data. The int field type picks
 * the behaviour of the instance methods scale, mixSamples and toString, and each constructor fixes
 * that value. The view helpers work as a pair: collectSensitiveViews finds the records to mask,
 * and getVisibleViewRects turns records into rectangles. Many of the interface methods do nothing
 * or return a fixed value.
 */
package app.camera;

import app.compat.CameraControl;
import app.compat.GroupResolver;
import app.compat.RequestBuilder;
import app.compat.RequestConfig;
import app.compat.RetryInfo;

import adapter.TransformerWrapper;
import adapter.UseCaseUtil;

import capability.ImageCaptureFeature;
import capability.PreviewFeature;
import capability.SurfaceFeature;
import capability.VideoFeature;

import checks.Intrinsics;

import config.ImageTransformer;
import config.LayoutState;
import config.QuirkDefaults;
import config.Renderable;
import config.RotationOption;
import config.SurfaceHandle;

import core.CameraUseCase;
import core.ImageCaptureUseCase;
import core.ImageProcessingException;
import core.ImageSource;
import core.PreviewUseCase;

import diagnostics.CallbackResult;
import diagnostics.Diagnostics;

import empty.EmptyValues;

import error.CameraException;

import executor.ExecutorHolder;

import exif.ExifData;
import exif.ExifUtil;
import exif.RotationUtil;

import failure.NetworkFailure;

import feature.FeatureRequirement;

import featuregroup.CameraFeature;
import featuregroup.ResolvedFeatureGroup;

import graphics.Disposable;

import lifecycle.Releasable;

import logging.Logger;

import masking.ViewCandidate;
import masking.ViewEntry;
import masking.ViewRecord;

import net.ConnectionException;
import net.ErrorWrapper;
import net.HttpException;

import output.ImageProcessingResult;

import processing.ImageMetadata;
import processing.ProcessingRequest;

import provider.Resource;

import quirks.QuirkRegistry;

import reader.ExifReader;

import render.SurfaceSnapshotter;

import resolution.MissingFeatureResult;
import resolution.ResolvedResult;
import resolution.UnsupportedResult;
import resolution.UnsupportedUseCaseResult;

import result.CollectResult;

import retry.RetryAttempts;
import retry.RetryDecision;
import retry.ServerException;

import session.SessionConfig;
import session.SessionListener;

import state.StateObserver;

import tracking.ResourceTracker;

import util.EmptyCallbackResult;
import util.TimeUtil;

import widget.Stepper;
import widget.ViewOverlay;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.InputType;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.camera.core.internal.compat.quirk.ImageCaptureRotationOptionQuirk;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Executors;

public final class CameraHelper implements CameraControl, SessionListener, ResourceTracker, Releasable, StateObserver, Resource, Stepper, Diagnostics, Renderable, Disposable {
    /**
     * The one-argument int constructor ignores its argument and sets type to 18, so this shared
     * instance has type 18, not 255.
     */
    public static final CameraHelper DEFAULT = new CameraHelper(255);
    /**
     * Selects the branch taken in scale, mixSamples and toString; each constructor sets it once
     * and nothing changes it afterwards.
     */
    public final int type;

    /**
     * Keeps the caller's value as type, unlike the one-argument int and View constructors, which
     * set a fixed value.
     */
    public CameraHelper(int i, byte flag) {
        this.type = i;
    }

    @Override
    public RequestConfig createRequest(int i) {
        // The delay passed to TimeUtil.toDuration is twice the argument; for example, 5 gives
        // toDuration(10).
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.setDelay(TimeUtil.toDuration(i * 2));
        return requestBuilder;
    }

    @Override
    public int scale(int i) {
        // Type 9 halves with integer division, which truncates toward zero (7 gives 3, -7 gives
        // -3). Every other type doubles, which can overflow for values above Integer.MAX_VALUE /
        // 2.
        switch (this.type) {
            case 9:
                return i / 2;
            default:
                return i * 2;
        }
    }

    /**
     * The first list in the result holds at most one new record. It stays empty when the view is
     * not a TextView, is already tracked, or has neither a matching input type nor qualifies as an
     * editable field. The other arguments of CollectResult are the same fixed values on every
     * return path.
     */
    public static CollectResult collectSensitiveTextView(View currentView, String projectId, List currentSensitiveViewsToHide, boolean hideEditTexts) {
        Intrinsics.checkNotNullParameter(currentSensitiveViewsToHide, "currentSensitiveViewsToHide");
        ArrayList arrayList = new ArrayList();
        if (!(currentView instanceof TextView)) {
            return new CollectResult(7, arrayList, EmptyValues.EMPTY, null, false);
        }
        // A record whose weak reference has been cleared returns null here, so it can never match
        // the non-null view.
        Iterator it = currentSensitiveViewsToHide.iterator();
        while (it.hasNext()) {
            // Already tracked: nothing new to add.
            if (Intrinsics.areEqual((View) ((ViewRecord) it.next()).viewRef.get(), currentView)) {
                return new CollectResult(7, arrayList, EmptyValues.EMPTY, null, false);
            }
        }
        TextView textView = (TextView) currentView;
        int inputType = textView.getInputType();
        boolean isEditable = (textView instanceof EditText) && hideEditTexts;
        // The values 128 and 129 are the password variation constants that collectSensitiveViews
        // spells out. They are compared for exact equality, so a field whose input type carries
        // extra flags only matches through the EditText and hideEditTexts rule.
        if (inputType == 128 || inputType == 129 || isEditable) {
            ViewRecord viewRecord = new ViewRecord(false);
            viewRecord.viewRef = new WeakReference(currentView);
            viewRecord.active = true;
            viewRecord.label = projectId;
            arrayList.add(viewRecord);
        }
        return new CollectResult(7, arrayList, EmptyValues.EMPTY, null, false);
    }

    /**
     * Walks the view tree depth-first and returns three things in a CollectResult. The first list
     * holds new records for unmatched password or editable text views. The second holds tracked
     * records whose view has been garbage-collected. The third is a weak reference to a WebView,
     * when captureWebViews is set. The recursion is as deep as the view tree.
     */
    public static CollectResult collectSensitiveViews(ViewGroup parent, String projectId, List currentSensitiveViewsToHide, boolean captureWebViews, boolean hideEditTexts) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(currentSensitiveViewsToHide, "currentSensitiveViewsToHide");
        ArrayList sensitiveViews = new ArrayList();
        ArrayList staleRecords = new ArrayList();
        ArrayList collectedRecords = new ArrayList();
        // Each call, including every nested one, rescans the same tracked list. A cleared record
        // therefore reaches the top-level stale list once per ViewGroup visited: one stale record
        // under a parent with two child groups appears three times.
        Iterator it = currentSensitiveViewsToHide.iterator();
        while (it.hasNext()) {
            ViewEntry viewEntry = (ViewRecord) it.next();
            if ((View) viewEntry.viewRef.get() == null) {
                collectedRecords.add(viewEntry);
            }
        }
        staleRecords.addAll(collectedRecords);
        int childCount = parent.getChildCount();
        // A WebView child found at this level replaces any earlier one. A WebView from a nested
        // result is taken only while nothing has been found yet.
        WeakReference webViewRef = null;
        for (int i = 0; i < childCount; i++) {
            View view = parent.getChildAt(i);
            // A WebView is itself a ViewGroup, so it is recorded and then also searched for text
            // views.
            if (view instanceof ViewGroup) {
                if ((view instanceof WebView) && captureWebViews) {
                    webViewRef = new WeakReference(view);
                }
                CollectResult collectResult = collectSensitiveViews((ViewGroup) view, projectId, currentSensitiveViewsToHide, captureWebViews, hideEditTexts);
                sensitiveViews.addAll((ArrayList) collectResult.first);
                staleRecords.addAll((Collection) collectResult.second);
                if (webViewRef == null) {
                    webViewRef = (WeakReference) collectResult.third;
                }
            } else if (view != null && (view instanceof TextView)) {
                // The loop ends early, without adding anything, when a tracked record already
                // points at this view. Only when the tracked list runs out is the view checked and
                // possibly added.
                Iterator tracked = currentSensitiveViewsToHide.iterator();
                while (true) {
                    if (!tracked.hasNext()) {
                        TextView textView = (TextView) view;
                        int inputType = textView.getInputType();
                        boolean isEditable = (textView instanceof EditText) && hideEditTexts;
                        // Password fields are always added, other editable fields only when
                        // hideEditTexts is set.
                        if (inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD || inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) || isEditable) {
                            ViewRecord record = new ViewRecord(false);
                            record.viewRef = new WeakReference(view);
                            record.active = true;
                            record.label = projectId;
                            sensitiveViews.add(record);
                        }
                        break;
                    }
                    if (Intrinsics.areEqual((View) ((ViewRecord) tracked.next()).viewRef.get(), view)) {
                        break;
                    }
                }
            }
        }
        return new CollectResult(7, sensitiveViews, staleRecords, webViewRef, false);
    }

    /**
     * Returns one rectangle per record whose view is still alive, visible, shown and attached, in
     * the order of viewsToHide. Records that fail any of these checks are skipped, so the result
     * can be shorter than the input.
     */
    public static ArrayList getVisibleViewRects(ViewCandidate config, ArrayList viewsToHide) {
        Intrinsics.checkNotNullParameter(config, "config");
        Intrinsics.checkNotNullParameter(viewsToHide, "viewsToHide");
        ArrayList arrayList = new ArrayList();
        for (ViewRecord viewRecord : (ArrayList<ViewRecord>) viewsToHide) {
            View view = (View) viewRecord.viewRef.get();
            // The view must also be shown through all its ancestors and be attached, otherwise it
            // has no position to mask.
            if (view != null && view.getVisibility() == View.VISIBLE && view.isShown() && view.isAttachedToWindow()) {
                Rect rect = new Rect();
                // The global visible rect only decides whether any part is on screen. The
                // rectangle that is added covers the whole view, not just its clipped visible
                // part.
                if (view.getGlobalVisibleRect(rect) && !rect.isEmpty()) {
                    int[] locationInWindow = new int[2];
                    int[] locationOnScreen = new int[2];
                    view.getLocationInWindow(locationInWindow);
                    view.getLocationOnScreen(locationOnScreen);
                    float left;
                    int top;
                    // Window type 2 uses screen coordinates, the others window coordinates.
                    if (config.params.type == 2) {
                        left = locationOnScreen[0];
                        top = locationOnScreen[1];
                    } else {
                        left = locationInWindow[0];
                        top = locationInWindow[1];
                    }
                    // For example, a view at (10, 20) measuring 100 x 50 gives RectF(10, 20, 110,
                    // 70).
                    float topF = top;
                    float right = view.getWidth() + left;
                    float bottom = view.getHeight() + topF;
                    arrayList.add(new RectF(left, topF, right, bottom));
                }
            }
        }
        return arrayList;
    }

    /**
     * Only an HttpException with status 403, 404, 410, 416, 500 or 503 can be retried. For those,
     * retryAttempts.allow(1) is asked first and allow(2) second, and the first that agrees picks
     * the decision. Any other error, any other status, or a refusal from both returns null.
     */
    public static RetryDecision getRetryPolicy(RetryAttempts retryAttempts, RetryInfo retryInfo) {
        boolean retryable;
        IOException error = (IOException) retryInfo.error;
        if (error instanceof HttpException) {
            int statusCode = ((HttpException) error).statusCode;
            if (statusCode != 403 && statusCode != 404 && statusCode != 410 && statusCode != 416 && statusCode != 500 &&
                    statusCode != 503) {
                retryable = false;
            } else {
                retryable = true;
            }
            if (retryable) {
                if (retryAttempts.allow(1)) {
                    return new RetryDecision(300000L, 1);
                }
                if (retryAttempts.allow(2)) {
                    return new RetryDecision(60000L, 2);
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Builds a path with a single straight segment from the start point to the end point.
     */
    public static Path createLinePath(float startX, float startY, float endX, float endY) {
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
        return path;
    }

    /**
     * NetworkFailure, FileNotFoundException, ConnectionException and ServerException skip the
     * cause-chain walk and go straight to the final return. Any other error has its cause chain
     * searched for an ErrorWrapper with code 2008, which also leads to that return.
     */
    public static long getRetryDelay(RetryInfo retryInfo) {
        Throwable th = (IOException) retryInfo.error;
        if (!(th instanceof NetworkFailure) && !(th instanceof FileNotFoundException) &&
                !(th instanceof ConnectionException) && !(th instanceof ServerException)) {
            int defaultCode = ErrorWrapper.DEFAULT_CODE;
            while (true) {
                if (th == null) {
                    // When no such wrapper is found, the delay grows by 1000 per earlier error and
                    // is capped at 5000. An errorCount of 1 gives 0, 3 gives 2000 and 7 or more
                    // gives 5000, while 0 would give -1000.
                    return Math.min((retryInfo.errorCount - 1) * 1000, 5000);
                }
                if ((th instanceof ErrorWrapper) && ((ErrorWrapper) th).code == 2008) {
                    break;
                }
                th = th.getCause();
            }
        }
        // Unset delay: the error is not retried.
        return -9223372036854775807L;
    }

    /**
     * Returns null when the session has neither required nor preferred features. Otherwise it runs
     * checks in order, and the first failure decides the outcome. First, every use case must map
     * to a defined CameraFeature type. Next, every required feature must have a matching use case.
     * Last, the resolver runs on the filtered preferred features. Any result other than a resolved
     * group becomes an exception.
     */
    public static ResolvedFeatureGroup resolveFeatureGroup(SessionConfig sessionConfig, LayoutState layoutState) {
        GroupResolver groupResolver = new GroupResolver(layoutState, 18);
        Logger.d("ResolvedFeatureGroup", "resolveFeatureGroup: sessionConfig = " + sessionConfig + ", lensFacing = " +
                layoutState.getLensFacing());
        Set requiredFeatures = (Set) sessionConfig.requiredFeatures;
        List preferredFeatures = (List) sessionConfig.preferredFeatures;
        if (requiredFeatures.isEmpty() && preferredFeatures.isEmpty()) {
            return null;
        }
        if (requiredFeatures.isEmpty() && preferredFeatures.isEmpty()) {
            throw new IllegalArgumentException("Must have at least one required or preferred feature");
        }
        Iterable useCases = (List) sessionConfig.useCases;
        // A non-Collection iterable is always scanned, because its emptiness can't be checked up
        // front.
        boolean isCollection = useCases instanceof Collection;
        boolean hasImageCapture = false;
        if (!isCollection || !((Collection) useCases).isEmpty()) {
            Iterator it = useCases.iterator();
            while (it.hasNext()) {
                if ((CameraUseCase) it.next() instanceof ImageCaptureUseCase) {
                    hasImageCapture = true;
                    break;
                }
            }
        }
        boolean hasPreviewOrVideo = false;
        if (!isCollection || !((Collection) useCases).isEmpty()) {
            for (CameraUseCase cameraUseCase : (Iterable<CameraUseCase>) useCases) {
                // Preview use cases count, as does any use case that UseCaseUtil.isCompatible
                // accepts.
                if ((cameraUseCase instanceof PreviewUseCase) || UseCaseUtil.isCompatible(cameraUseCase)) {
                    hasPreviewOrVideo = true;
                    break;
                }
            }
        }
        Object r2 = null;
        Iterator it2 = useCases.iterator();
        while (it2.hasNext()) {
            CameraUseCase cameraUseCase2 = (CameraUseCase) it2.next();
            CameraFeature.Companion.getClass();
            if (SurfaceSnapshotter.toUseCaseType(cameraUseCase2) == CameraFeature.UNDEFINED) {
                r2 = new UnsupportedUseCaseResult(cameraUseCase2);
                break;
            }
        }
        if (r2 == null) {
            Iterator it3 = ((Iterable) requiredFeatures).iterator();
            // An image-capture requirement needs an ImageCaptureUseCase. Preview, video and
            // surface requirements need a preview or compatible use case. Requirements of any
            // other type pass this check, and only the first missing one is reported.
            while (it3.hasNext()) {
                FeatureRequirement requirement = (FeatureRequirement) it3.next();
                if (requirement instanceof ImageCaptureFeature) {
                    if (!hasImageCapture) {
                        r2 = new MissingFeatureResult(CameraFeature.IMAGE_CAPTURE.toString(), requirement);
                        break;
                    }
                } else if (((requirement instanceof PreviewFeature) || (requirement instanceof VideoFeature) ||
                        (requirement instanceof SurfaceFeature)) && !hasPreviewOrVideo) {
                    r2 = new MissingFeatureResult(CameraFeature.PREVIEW + " or " +
                            CameraFeature.VIDEO_CAPTURE, requirement);
                    break;
                }
            }
        }
        if (r2 == null) {
            // Image capture preferences only count when an image capture use case is bound.
            ArrayList listOf = new ArrayList();
            for (Object next : (Iterable) preferredFeatures) {
                if (!((FeatureRequirement) next instanceof ImageCaptureFeature) || hasImageCapture) {
                    listOf.add(next);
                }
            }
            r2 = groupResolver.resolve(sessionConfig, listOf, 0, EmptyValues.EMPTY);
        }
        // A resolved group is logged and returned. Each known failure result becomes an
        // IllegalArgumentException with its own message.
        if (r2 instanceof ResolvedResult) {
            ResolvedFeatureGroup group = ((ResolvedResult) r2).group;
            Logger.d("ResolvedFeatureGroup", "resolvedFeatureGroup = " + group);
            return group;
        } else if (r2 instanceof UnsupportedResult) {
            throw new IllegalArgumentException("Feature group is not supported");
        } else if (r2 instanceof UnsupportedUseCaseResult) {
            StringBuilder sb = new StringBuilder();
            throw new IllegalArgumentException(sb.append(((UnsupportedUseCaseResult) r2)
                    .useCase).append(" is not supported").toString());
        } else if (r2 instanceof MissingFeatureResult) {
            MissingFeatureResult missingFeatureResult = (MissingFeatureResult) r2;
            throw new IllegalArgumentException(missingFeatureResult.message + " must be added for " +
                    missingFeatureResult.feature);
        } else {
            // Any result type not handled above, including null, ends up here.
            throw new CameraException();
        }
    }

    @Override
    public void update(int i, int i1, int i2, boolean z) {
    }

    @Override
    public void start() {
    }

    /**
     * Reports every value as unsupported.
     */
    @Override
    public boolean isSupported(int i) {
        return false;
    }

    @Override
    public void reset() {
    }

    @Override
    public CallbackResult findOption(String label) {
        // Returns the same shared empty result whatever the label is.
        return EmptyCallbackResult.EMPTY;
    }

    @Override
    public long getPosition() {
        // Getting a position always fails here, so callers must not need one from this instance.
        throw new NoSuchElementException();
    }

    @Override
    public long getDuration() {
        // Getting a duration fails in the same way as getting a position.
        throw new NoSuchElementException();
    }

    @Override
    public SurfaceHandle getSurface(int i) {
        return null;
    }

    /**
     * Expects a ProcessingRequest, and a cast error occurs for anything else. For JPEG input the
     * EXIF data is parsed first, and a failure there becomes an ImageProcessingException. When the
     * rotation quirk is absent, a JPEG gets its size, crop and matrix adjusted for the rotation
     * left after EXIF orientation. Otherwise the request's crop, rotation, matrix and size pass
     * through unchanged.
     */
    public Object processExifImage(Object obj) throws ImageProcessingException {
        ExifData exifData;
        ProcessingRequest processingRequest = (ProcessingRequest) obj;
        ImageSource image = processingRequest.image;
        ImageMetadata info = processingRequest.info;
        if (ExifUtil.isJpeg(image.getFormat())) {
            try {
                ExifData.Companion companion = ExifData.Companion;
                // The whole first plane is read as the JPEG byte stream.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                ((Buffer) buffer).rewind();
                byte[] bArr = new byte[buffer.capacity()];
                buffer.get(bArr);
                ByteArrayInputStream stream = new ByteArrayInputStream(bArr);
                exifData = new ExifData(new ExifReader(stream));
                ((Buffer) image.getPlanes()[0].getBuffer()).rewind();
            } catch (IOException e) {
                throw new ImageProcessingException("Failed to extract EXIF data.", e);
            }
        } else {
            exifData = null;
        }
        ImageCaptureRotationOptionQuirk imageCaptureRotationOptionQuirk = (ImageCaptureRotationOptionQuirk) QuirkRegistry.INSTANCE.find(ImageCaptureRotationOptionQuirk.class);
        if (imageCaptureRotationOptionQuirk != null) {
            RotationOption rotationOption = QuirkDefaults.ROTATION_OPTION;
        } else if (ExifUtil.isJpeg(image.getFormat())) {
            ExifUtil.requireExif(exifData, "JPEG image must have exif.");
            Size size = new Size(image.getWidth(), image.getHeight());
            // This is the rotation still to apply after the EXIF orientation. When RotationUtil
            // reports the normalized angle as swapped, width and height trade places, so 4000 x
            // 3000 becomes 3000 x 4000.
            int rotationDegrees = info.rotation - exifData.getOrientation();
            Size normalizeRotation = RotationUtil.isSwapped(RotationUtil.normalizeRotation(rotationDegrees)) ? new Size(size.getHeight(), size.getWidth()) : size;
            // The matrix maps the source bounds onto the rotated bounds, and the crop rectangle is
            // carried through the same mapping.
            Matrix createMatrix = RotationUtil.createMatrix(new RectF(0.0f, 0.0f, size.getWidth(), size.getHeight()), new RectF(0.0f, 0.0f, normalizeRotation.getWidth(), normalizeRotation.getHeight()), rotationDegrees, false);
            RectF rectF = new RectF(info.cropRect);
            createMatrix.mapRect(rectF);
            // A rotation can leave left greater than right or top greater than bottom. Sorting
            // restores an ordered rectangle before it is rounded to whole pixels.
            rectF.sort();
            Rect rect = new Rect();
            rectF.round(rect);
            // This path reports the EXIF orientation in the result, while the pass-through path
            // reports info.rotation.
            int orientation = exifData.getOrientation();
            // Copying first leaves info.sensorMatrix as it was. postConcat applies the crop and
            // rotation mapping after the sensor transform.
            Matrix matrix = new Matrix(info.sensorMatrix);
            matrix.postConcat(createMatrix);
            // The wrapped transformer is used when there is one; otherwise a new
            // SurfaceSnapshotter(26) takes its place.
            ImageTransformer imageTransformer = image.getTransformer() instanceof TransformerWrapper ? ((TransformerWrapper) image.getTransformer()).transformer : new SurfaceSnapshotter(26);
            image.getFormat();
            return new ImageProcessingResult(image, exifData, image.getFormat(), normalizeRotation, rect, orientation, matrix, imageTransformer);
        }
        // Reached for non-JPEG images, and for JPEGs when the quirk is present. A JPEG must still
        // carry EXIF data here.
        Rect cropRect = info.cropRect;
        ImageTransformer imageTransformer2 = image.getTransformer() instanceof TransformerWrapper ? ((TransformerWrapper) image.getTransformer()).transformer : new SurfaceSnapshotter(26);
        int rotation = info.rotation;
        Matrix sensorMatrix = info.sensorMatrix;
        Size size2 = new Size(image.getWidth(), image.getHeight());
        if (ExifUtil.isJpeg(image.getFormat())) {
            ExifUtil.requireExif(exifData, "JPEG image must have Exif.");
        }
        return new ImageProcessingResult(image, exifData, image.getFormat(), size2, cropRect, rotation, sensorMatrix, imageTransformer2);
    }

    @Override
    public void release() {
    }

    @Override
    public Object get() {
        // Every call creates a new single-thread executor. This instance keeps no reference to it
        // and never shuts it down.
        return new ExecutorHolder(Executors.newSingleThreadExecutor());
    }

    @Override
    public void setExtra(int type, Serializable clazz) {
    }

    @Override
    public void setRect(int left, int top, int right, int bottom) {
    }

    @Override
    public void mixSamples(ShortBuffer input, ShortBuffer output) {
        // Type 9 combines consecutive input samples in pairs, and every other type writes each
        // input sample twice. Both stop when either buffer runs short and advance the buffers'
        // positions.
        switch (this.type) {
            case 9:
                // Mixes each pair of input samples into one output sample.
                int min = Math.min(input.remaining() / 2, output.remaining());
                for (int i = 0; i < min; i++) {
                    int first = input.get() + 32768;
                    int second = input.get() + 32768;
                    // Samples are shifted into 0..65535 first. If either is below the midpoint,
                    // the result is their product scaled back by 32768, so an input of -32768 on
                    // one side gives -32768 out. Otherwise the upper-half formula is used; two
                    // zero inputs (32768 each) give 2*65536 - 32768 - 65536 = 32768, which is 0
                    // after shifting back, and two full-scale inputs give at most 65536.
                    int mixed = (first < 32768 || second < 32768) ? (first * second) / 32768 : (((first + second) * 2) - ((first * second) / 32768)) - 65536;
                    // Writing 65536 minus 32768 as a short would wrap around to -32768, so the top
                    // value is clamped first.
                    if (mixed == 65536) {
                        mixed = 65535;
                    }
                    output.put((short) (mixed - 32768));
                }
                return;
            default:
                // Writes each input sample twice.
                int min2 = Math.min(input.remaining(), output.remaining() / 2);
                for (int i = 0; i < min2; i++) {
                    short s = input.get();
                    output.put(s);
                    output.put(s);
                }
                return;
        }
    }

    public String toString() {
        switch (this.type) {
            // Only type 25 has a fixed name; every other type uses the Object representation.
            case 25:
                return "RectangleShape";
            default:
                return super.toString();
        }
    }

    public int mapOrientation(int exifOrientation) {
        // Orientation 7 maps to 6, and every other value, including invalid ones, maps to 3.
        return exifOrientation != 7 ? 3 : 6;
    }

    /**
     * The argument is ignored and type is always 18.
     */
    public CameraHelper(int i) {
        this.type = 18;
    }

    /**
     * Sets type to 16. On API 30 and above it builds a ViewOverlay for the view, and below that a
     * SurfaceSnapshotter; neither object is kept by this instance.
     */
    public CameraHelper(View currentView) {
        this.type = 16;
        if (Build.VERSION.SDK_INT >= 30) {
            new ViewOverlay(currentView, 15);
        } else {
            new SurfaceSnapshotter(currentView, 15);
        }
    }

    @Override
    public boolean next() {
        // Always reports that there is no next step.
        return false;
    }

    /**
     * The argument is ignored and type is always 29.
     */
    public CameraHelper(SurfaceSnapshotter surfaceSnapshotter) {
        this.type = 29;
    }
}
