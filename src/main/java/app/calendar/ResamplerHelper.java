/*
 * Bundles several separate jobs behind one class, with the final mode field choosing behaviour in
 * resample and onMethodCall: resampling interleaved 16-bit PCM by dropping or repeating whole
 * frames, walking a FragmentManager tree and its child managers, dumping and clearing logcat, and
 * small interface methods. Each fragment walker visits fragments in list order and, for every
 * fragment it reaches, lazily creates the shared static AppRoot, RecordingController and
 * ScreenVideoHandler instances if absent, then calls update on the handler before recursing.
 * fromAttributes reads a styled calendar item and returns an instance with a fixed mode. The
 * track, seekMap and endTracks methods throw UnsupportedOperationException.
 */
package app.calendar;

import styles.StyleResources;

import media.MediaOutput;
import media.SeekIndex;
import media.TrackSink;

import render.AbsoluteSize;
import render.ShapeModel;

import channel.MethodCall;
import channel.MethodCallHandler;
import channel.MethodResult;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.Pair;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import bridge.ReplyResult;

import callbacks.Callback;

import functions.Mapper;

import log.LogListener;
import log.LogSource;
import app.log.ScreenVideoHandler;

import app.sessionutil.Priorities;
import app.sessionutil.SessionHelper;

import recording.RecordingController;
import core.AppRoot;
import util.IteratorHelper;
import checks.Checks;
import resources.Styleables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ShortBuffer;
import java.util.HashMap;

public class ResamplerHelper implements
        TimeSource,
        Priorities,
        MediaOutput,
        Mapper,
        Callback,
        MethodCallHandler,
        LogSource,
        LogListener {

    public static ResamplerHelper instance;

    /**
     * Fixed at construction; resample treats 1 as the downsampling path and every other value as
     * upsampling, while onMethodCall branches on 18 but replies the same way in both branches.
     */
    public final int mode;

    public ResamplerHelper(int mode) {
        this.mode = mode;
    }

    /**
     * Reads the calendar item styleable from a non-zero style resource, builds an inset Rect and a
     * shape model, recycles the attributes, and returns an instance with mode 29.
     */
    public static ResamplerHelper fromAttributes(Context context, int styleResId) {
        Checks.require("Cannot create a CalendarItemStyle with a styleResId of 0", styleResId != 0);
        TypedArray attributes = context.obtainStyledAttributes(styleResId, Styleables.calendarItem);
        // Attribute indices map as left 0, right 1, top 2, bottom 3, each defaulting to 0 px when
        // unset.
        int left = attributes.getDimensionPixelOffset(0, 0);
        int top = attributes.getDimensionPixelOffset(2, 0);
        int right = attributes.getDimensionPixelOffset(1, 0);
        int bottom = attributes.getDimensionPixelOffset(3, 0);
        Rect rect = new Rect(left, top, right, bottom);
        StyleResources.resolve(context, attributes, 4);
        StyleResources.resolve(context, attributes, 9);
        StyleResources.resolve(context, attributes, 7);
        attributes.getDimensionPixelSize(8, 0);
        ShapeModel.builder(context, attributes.getResourceId(5, 0), attributes.getResourceId(6, 0), new AbsoluteSize(0)).build();
        // All reads must happen before this call, since a recycled TypedArray must not be used
        // again.
        attributes.recycle();
        ResamplerHelper result = new ResamplerHelper(29);
        Checks.check(rect.left);
        Checks.check(rect.top);
        Checks.check(rect.right);
        Checks.check(rect.bottom);
        return result;
    }

    /**
     * Returns the last fragment in tree order that is shown on screen, or null; a fragment with a
     * non-empty child list hands the answer to the recursive call on its children.
     */
    public static Fragment findVisibleFragment(FragmentManager fragmentManager) {
        Fragment visible = null;
        for (Fragment fragment : fragmentManager.mFragmentStore.getFragments()) {
            // Visible means added, not hidden, having a view attached to a window (non-null window
            // token) and that view set to VISIBLE.
            boolean isVisible = fragment.isAdded() && !fragment.isHidden() &&
                    fragment.mView != null && fragment.mView.getWindowToken() != null &&
                    fragment.mView.getVisibility() == View.VISIBLE;
            // No break, so a later visible fragment overwrites an earlier one.
            if (isVisible) {
                visible = fragment;
            }
            AppRoot appRoot = AppRoot.instance;
            // Lazy creation of the shared singletons: AppRoot and RecordingController are made
            // only if missing, then the handler is built from them once and reused on later
            // iterations and calls.
            if (ScreenVideoHandler.instance == null) {
                if (AppRoot.instance == null) {
                    AppRoot.instance = new AppRoot();
                }
                appRoot = AppRoot.instance;
                if (RecordingController.instance == null) {
                    RecordingController.instance = new RecordingController(4);
                }
                RecordingController recordingController = RecordingController.instance;
                ScreenVideoHandler.instance = new ScreenVideoHandler(appRoot, recordingController);
            }
            ScreenVideoHandler supportFragmentManager = ScreenVideoHandler.instance;
            supportFragmentManager.update();

            FragmentManager childFragmentManager = SessionHelper.getSafeFragmentManager(fragment);
            // The recursive result replaces visible even when it is null, so a parent found
            // visible is dropped if none of its children is.
            if (childFragmentManager != null
                    && !fragment.getChildFragmentManager().mFragmentStore.getFragments().isEmpty()) {
                visible = findVisibleFragment(fragment.getChildFragmentManager());
            }
        }
        return visible;
    }

    /**
     * True for an empty manager; false as soon as any fragment, at any depth, has mResumed false.
     */
    public static boolean areAllFragmentsResumed(FragmentManager fragmentManager) {
        for (Fragment fragment : fragmentManager.mFragmentStore.getFragments()) {
            // Returns before the handler update and child check for this fragment, so traversal
            // stops at the first unresumed fragment.
            if (!fragment.mResumed) {
                return false;
            }
            AppRoot appRoot = AppRoot.instance;
            if (ScreenVideoHandler.instance == null) {
                if (AppRoot.instance == null) {
                    AppRoot.instance = new AppRoot();
                }
                appRoot = AppRoot.instance;
                if (RecordingController.instance == null) {
                    RecordingController.instance = new RecordingController(4);
                }
                RecordingController recordingController = RecordingController.instance;
                ScreenVideoHandler.instance = new ScreenVideoHandler(appRoot, recordingController);
            }
            ScreenVideoHandler supportFragmentManager = ScreenVideoHandler.instance;
            supportFragmentManager.update();

            FragmentManager childFragmentManager = SessionHelper.getSafeFragmentManager(fragment);
            if (childFragmentManager != null && !areAllFragmentsResumed(childFragmentManager)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps each fragment in the tree to its class's simple name; a null manager yields an empty
     * map rather than an exception.
     */
    public static HashMap collectFragmentNames(FragmentManager fragmentManager) {
        HashMap fragmentMap = new HashMap();
        if (fragmentManager == null) {
            return fragmentMap;
        }
        for (Fragment fragment : fragmentManager.mFragmentStore.getFragments()) {
            // Recorded before the try block, so a fragment keeps its entry even if the handler
            // update or the child walk below throws.
            fragmentMap.put(fragment, fragment.getClass().getSimpleName());
            // Any exception here is swallowed and the loop moves on, so a failing subtree only
            // loses its descendants' names.
            try {
                AppRoot appRoot = AppRoot.instance;
                if (ScreenVideoHandler.instance == null) {
                    if (AppRoot.instance == null) {
                        AppRoot.instance = new AppRoot();
                    }
                    appRoot = AppRoot.instance;
                    if (RecordingController.instance == null) {
                        RecordingController.instance = new RecordingController(4);
                    }
                    RecordingController recordingController = RecordingController.instance;
                    ScreenVideoHandler.instance = new ScreenVideoHandler(appRoot, recordingController);
                }
                ScreenVideoHandler supportFragmentManager = ScreenVideoHandler.instance;
                supportFragmentManager.update();
                if (SessionHelper.getSafeFragmentManager(fragment) != null
                        && !fragment.getChildFragmentManager().mFragmentStore.getFragments().isEmpty()) {
                    fragmentMap.putAll(collectFragmentNames(fragment.getChildFragmentManager()));
                }
            } catch (Exception e) {
            }
        }
        return fragmentMap;
    }

    /**
     * Sums, over the whole tree, the fragments whose mState is at least 7; an empty manager counts
     * 0.
     */
    public static int countActiveFragments(FragmentManager fragmentManager) {
        int count = 0;
        for (Fragment fragment : fragmentManager.mFragmentStore.getFragments()) {
            if (fragment.mState >= 7) {
                count++;
            }
            AppRoot appRoot = AppRoot.instance;
            if (ScreenVideoHandler.instance == null) {
                if (AppRoot.instance == null) {
                    AppRoot.instance = new AppRoot();
                }
                appRoot = AppRoot.instance;
                if (RecordingController.instance == null) {
                    RecordingController.instance = new RecordingController(4);
                }
                RecordingController recordingController = RecordingController.instance;
                ScreenVideoHandler.instance = new ScreenVideoHandler(appRoot, recordingController);
            }
            ScreenVideoHandler supportFragmentManager = ScreenVideoHandler.instance;
            supportFragmentManager.update();

            FragmentManager childFragmentManager = SessionHelper.getSafeFragmentManager(fragment);
            // Unlike the other walkers, recurses whenever a child manager is returned, without
            // checking that it has fragments; an empty child adds 0.
            if (childFragmentManager != null) {
                count += countActiveFragments(childFragmentManager);
            }
        }
        return count;
    }

    @Override
    public void clearLogs() {
        // Starts logcat with -c to clear the log buffer and does not wait for it to finish; a
        // failure to start is ignored.
        try {
            new ProcessBuilder("logcat", "-c").start();
        } catch (IOException ignored) {
        }
    }

    @Override
    public Object apply(Object o) {
        // Identity mapping: returns its argument unchanged.
        return o;
    }

    @Override
    public void report(Pair pair, long time) {
    }

    @Override
    public long nowMillis() {
        // Wall-clock time, so values can jump if the device clock is changed.
        return System.currentTimeMillis();
    }

    @Override
    public void endTracks() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BufferedReader readLogs() throws IOException {
        // -d makes logcat dump the current buffer and exit, and -v epoch prints each line's
        // timestamp as seconds since the epoch; the caller reads the process's stdout and should
        // close the reader.
        Process process = new ProcessBuilder("logcat", "-d", "-v", "epoch").start();
        return new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    public Signature[] getSignatures(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        // Flag 64 is PackageManager.GET_SIGNATURES, which fills the signatures array; an unknown
        // package throws NameNotFoundException.
        return packageManager.getPackageInfo(packageName, 64).signatures;
    }

    /**
     * Writes resampled frames from input's position into output by spreading kept/dropped or
     * copied/repeated frames evenly; only 1 or 2 channels are accepted, and output must have room
     * or put throws BufferOverflowException.
     */
    public void resample(ShortBuffer input, int availableInputRate, ShortBuffer output, int requiredOutputRate, int channels) {
        int extraCount;
        // Mode 1 drops input samples to lower the rate; any other mode repeats output samples to raise it.
        switch (mode) {
            case 1:
                // Downsampling needs an input rate at least the output rate; the equal case gives
                // keepCount equal to remaining and dropCount 0, so the loop writes nothing.
                if (availableInputRate < requiredOutputRate) {
                    throw new IllegalArgumentException("Illegal use of DownsampleAudioResampler");
                }
                if (channels == 1 || channels == 2) {
                    // Counts frames, not samples: 8 stereo samples are 4 frames.
                    int remaining = input.remaining() / channels;
                    // For 48000 Hz in, 24000 Hz out and 4 frames: ceil(0.5 × 4) = 2 frames kept
                    // and 2 dropped.
                    int keepCount = (int) Math.ceil((double) requiredOutputRate / availableInputRate * remaining);
                    int dropCount = remaining - keepCount;
                    float f = keepCount;
                    // Both ratios start at 1, each falling toward 0 as its count is used up, and
                    // the loop keeps whichever has more left proportionally, which interleaves
                    // keeps and drops.
                    float keepRatio = f / f;
                    float f2 = dropCount;
                    float dropRatio = f2 / f2;
                    // Tracing 2 keep, 2 drop: ratios 1 and 1 keep frame 0 (keep 0.5); 0.5 < 1
                    // drops frame 1 (drop 0.5); 0.5 ≥ 0.5 keeps frame 2; keepCount is now 0 and
                    // the loop ends.
                    while (keepCount > 0 && dropCount > 0) {
                        if (keepRatio >= dropRatio) {
                            output.put(input.get());
                            if (channels == 2) {
                                output.put(input.get());
                            }
                            keepCount--;
                            keepRatio = keepCount / f;
                        } else {
                            // Skips a whole frame by advancing the position past all of its
                            // channels.
                            input.position(input.position() + channels);
                            dropCount--;
                            dropRatio = dropCount / f2;
                        }
                    }
                    return;
                }
                throw new IllegalArgumentException(IteratorHelper.concat(channels, "Illegal use of DownsampleAudioResampler. Channels:"));
            default:
                if (availableInputRate > requiredOutputRate) {
                    throw new IllegalArgumentException("Illegal use of UpsampleAudioResampler");
                }
                if (channels == 1 || channels == 2) {
                    int remaining = input.remaining() / channels;
                    // For 22050 Hz in, 44100 Hz out and 2 frames: ceil(2.0 × 2) − 2 = 2 extra
                    // frames to insert.
                    extraCount = ((int) Math.ceil((double) requiredOutputRate / availableInputRate * remaining)) - remaining;
                    float f3 = remaining;
                    float copyRatio = f3 / f3;
                    float extraTotal = extraCount;
                    float repeatRatio = extraTotal / extraTotal;
                    while (remaining > 0 && extraCount > 0) {
                        // Tracing that case: copy frame 0 (copy ratio 0.5), repeat it since 0.5 <
                        // 1 (repeat ratio 0.5), then copy frame 1 and stop, giving f0, f0, f1.
                        if (copyRatio >= repeatRatio) {
                            output.put(input.get());
                            if (channels == 2) {
                                output.put(input.get());
                            }
                            remaining--;
                            copyRatio = remaining / f3;
                        } else {
                            // Reads back the frame just written, so a repeat needs at least one
                            // copied frame before it; for stereo, the second get is also channels
                            // back because position moved by one, yielding the right sample of
                            // that same frame.
                            output.put(output.get(output.position() - channels));
                            if (channels == 2) {
                                output.put(output.get(output.position() - channels));
                            }
                            extraCount--;
                            repeatRatio = extraCount / extraTotal;
                        }
                    }
                    return;
                }
                throw new IllegalArgumentException(IteratorHelper.concat(channels, "Illegal use of UpsampleAudioResampler. Channels:"));
        }
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodResult result) {
        // Answers every call with success(null) whatever the mode; result must be a ReplyResult,
        // or the cast throws ClassCastException.
        switch (mode) {
            case 18:
                ((ReplyResult) result).success(null);
                return;
            default:
                ((ReplyResult) result).success(null);
                return;
        }
    }

    @Override
    public TrackSink track(int id, int type) {
        // Unsupported: this class provides no track sinks, and seekMap likewise throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void seekMap(SeekIndex seekIndex) {
        throw new UnsupportedOperationException();
    }
}
