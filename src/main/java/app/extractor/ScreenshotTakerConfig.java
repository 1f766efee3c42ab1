/*
 * Immutable-looking value object that bundles everything one screenshot capture needs: the
 * activity, target bitmap, map-view reference, Flutter pattern list, capture flags, scaling config
 * and the view-root list. Only occlusionList and surfaceViewWeakReferenceList stay mutable; both
 * start as the shared EmptyItems.EMPTY instance. equals, hashCode and toString cover every field
 * plus a googleMap slot that is always null. Because the two mutable lists take part in equals and
 * hashCode, reassigning them after the object is stored in a hash-based collection changes its
 * hash and makes it unfindable.
 */
package app.extractor;

import checks.Checks;

import android.app.Activity;
import android.graphics.Bitmap;

import app.log.PatternList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import screenshot.CaptureConfig;

import collections.EmptyItems;

public final class ScreenshotTakerConfig {

    public final Activity activity;
    public final Bitmap bitmap;
    public final WeakReference googleMapViewRef;
    public final PatternList flutterConfig;
    public final boolean isImprovedScreenCaptureInUse;
    public final boolean isPixelCopySupported;
    public final boolean isPausedForAnotherApp;
    public final boolean isRecordingPaused;
    public final CaptureConfig scalingFactor;
    public final ArrayList viewRootDataList;
    /**
     * Non-final, so callers may replace it after construction; the initial value is
     * EmptyItems.EMPTY, never null.
     */
    public Object occlusionList;
    public Object surfaceViewWeakReferenceList;

    /**
     * Flags map by position: z to isImprovedScreenCaptureInUse, z3 to isPixelCopySupported, z4 to
     * isPausedForAnotherApp, z5 to isRecordingPaused.
     */
    public ScreenshotTakerConfig(Activity activity, Bitmap bitmap, WeakReference weakReference, PatternList patternList, boolean z, boolean z3, boolean z4, boolean z5, CaptureConfig captureConfig, ArrayList arrayList) {
        EmptyItems empty = EmptyItems.EMPTY;
        // activity is checked through Checks.checkParameter before any field is assigned.
        Checks.checkParameter(activity, "activity");
        this.activity = activity;
        this.bitmap = bitmap;
        this.googleMapViewRef = weakReference;
        this.flutterConfig = patternList;
        this.isImprovedScreenCaptureInUse = z;
        this.isPixelCopySupported = z3;
        this.isPausedForAnotherApp = z4;
        this.isRecordingPaused = z5;
        this.scalingFactor = captureConfig;
        this.viewRootDataList = arrayList;
        // Both lists share the same EMPTY instance, so two fresh configs with otherwise equal
        // fields compare equal.
        this.occlusionList = empty;
        this.surfaceViewWeakReferenceList = empty;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScreenshotTakerConfig)) {
            return false;
        }
        ScreenshotTakerConfig screenshotTakerConfig = (ScreenshotTakerConfig) obj;
        // bitmap, scalingFactor, viewRootDataList and the two lists are dereferenced directly,
        // while activity, googleMapViewRef and flutterConfig go through Checks.areEqual.
        if (!Checks.areEqual(this.activity, screenshotTakerConfig.activity) || !this.bitmap.equals(screenshotTakerConfig.bitmap) || !Checks.areEqual(this.googleMapViewRef, screenshotTakerConfig.googleMapViewRef) || !Checks.areEqual(null, null) || !Checks.areEqual(this.flutterConfig, screenshotTakerConfig.flutterConfig) || this.isImprovedScreenCaptureInUse != screenshotTakerConfig.isImprovedScreenCaptureInUse || this.isPixelCopySupported != screenshotTakerConfig.isPixelCopySupported || this.isPausedForAnotherApp != screenshotTakerConfig.isPausedForAnotherApp || this.isRecordingPaused != screenshotTakerConfig.isRecordingPaused || !this.scalingFactor.equals(screenshotTakerConfig.scalingFactor) || !this.viewRootDataList.equals(screenshotTakerConfig.viewRootDataList) || !this.occlusionList.equals(screenshotTakerConfig.occlusionList) || !this.surfaceViewWeakReferenceList.equals(screenshotTakerConfig.surfaceViewWeakReferenceList)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier chain in field order, matching the order equals checks them.
        // googleMapViewRef and flutterConfig add 0 when null; the other references are called
        // directly.
        int result = this.activity.hashCode() * 31;
        result = (this.bitmap.hashCode() + result) * 31;
        WeakReference weakReference = this.googleMapViewRef;
        // 961 = 31 * 31: the always-null googleMap slot adds nothing
        result = (result + (weakReference == null ? 0 : weakReference.hashCode())) * 961;
        PatternList patternList = this.flutterConfig;
        result = (result + (patternList != null ? patternList.hashCode() : 0)) * 31;
        // Each boolean adds 1 when true and 0 when false. For example, a running result of 10 with
        // the flag true gives (10 + 1) * 31 = 341.
        result = (result + (this.isImprovedScreenCaptureInUse ? 1 : 0)) * 31;
        result = (result + (this.isPixelCopySupported ? 1 : 0)) * 31;
        result = (result + (this.isPausedForAnotherApp ? 1 : 0)) * 31;
        result = (result + (this.isRecordingPaused ? 1 : 0)) * 31;
        result = (this.scalingFactor.hashCode() + result) * 31;
        result = (this.viewRootDataList.hashCode() + result) * 31;
        result = (this.occlusionList.hashCode() + result) * 31;
        return this.surfaceViewWeakReferenceList.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "ScreenshotTakerConfig(activity=" + this.activity + ", bitmap=" + this.bitmap + ", googleMapView=" + this.googleMapViewRef + ", googleMap=null, flutterConfig=" + this.flutterConfig + ", isImprovedScreenCaptureInUse=" + this.isImprovedScreenCaptureInUse + ", isPixelCopySupported=" + this.isPixelCopySupported + ", isPausedForAnotherApp=" + this.isPausedForAnotherApp + ", isRecordingPaused=" + this.isRecordingPaused + ", scalingFactor=" + this.scalingFactor + ", viewRootDataList=" + this.viewRootDataList + ", occlusionList=" + this.occlusionList + ", surfaceViewWeakReferenceList=" + this.surfaceViewWeakReferenceList + ")";
    }
}
