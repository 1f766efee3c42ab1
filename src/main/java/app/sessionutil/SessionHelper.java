/*
 * Gathers static helpers for a session-recording component, and implements several listener, sink
 * and packet interfaces, mostly with empty or pass-through methods. The static helpers pick a
 * release channel from the debuggable flag and the installer, shorten a SHA-256 hash to six hex
 * digits, check a JSON config for a remote shutoff, and delete text around a collapsed cursor when
 * the range touches marker spans. Fragment callback registration and touch forwarding share the
 * ScreenVideoHandler singleton. Each creates it on demand, making the AppRoot singleton first and
 * then the RecordingController singleton. Instance methods read and clear logcat through a child
 * process, write a session marker file, and rewrap registrar components with a named factory.
 */
package app.sessionutil;

import runtime.Intrinsics;

import packets.SocketPacket;

import sink.NoOpSink;
import sink.Sink;
import sink.SessionSource;
import sink.SessionTarget;
import sink.SinkConfig;

import api.InternalApi;

import spans.SpanMarker;

import text.StringReplacer;
import text.StringSplitter;

import channel.GlobalPositionModifier;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.G_2;

import app.log.ClickSession;
import app.log.ErrorReporter;
import app.log.LogCallback;
import app.log.Loggers;
import app.log.ReplayFileFilter;
import app.log.ScreenVideoHandler;
import app.log.TaggedLogger;

import com.google.android.gms.internal.measurement.K1_2;
import com.google.firebase.components.ComponentRegistrar;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import collections.CollectionUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import appinfo.AppContext;
import root.AppRoot;
import recording.RecordingController;
import config.ConfigListener;
import events.SessionEvents;
import components.ComponentSpec;
import dispatch.CursorHandler;
import factory.ComponentFactoryWrapper;
import input.BatchEditor;

public class SessionHelper implements Priorities, SocketPacket, SessionSource, SessionTarget, ConfigListener, SessionEvents, LogCallback {
    /**
     * Starts from RELEASE and returns it for a null context. A debuggable app gets ALPHA whatever
     * its installer. A non-debuggable app not installed by one of the two listed installers gets
     * BETA. For example, a debuggable build from the store gives ALPHA, and a release build with a
     * null installer gives BETA. Any exception is swallowed, and since every throwing call comes
     * before an assignment, the result is then RELEASE.
     */
    public static GlobalPositionModifier getReleaseChannel(Context context) {
        GlobalPositionModifier releaseChannel = GlobalPositionModifier.RELEASE;
        if (context == null) {
            return releaseChannel;
        }
        try {
            // Bit value 2 is ApplicationInfo.FLAG_DEBUGGABLE.
            boolean debuggable = (context.getApplicationInfo().flags & 2) != 0;
            ArrayList validAppSources = new ArrayList(CollectionUtils.listOf(new String[]{"com.android.vending", "com.google.android.feedback"}));
            boolean installedFromApprovedSource = false;
            String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());

            // A null installer name leaves the flag false, so it is treated as an unapproved
            // source.
            if (installerPackageName != null) {
                installedFromApprovedSource = validAppSources.contains(installerPackageName);
            }

            if (debuggable) {
                releaseChannel = GlobalPositionModifier.ALPHA;
            } else if (!installedFromApprovedSource) {
                releaseChannel = GlobalPositionModifier.BETA;
            }
        } catch (Exception e) {
        }
        return releaseChannel;
    }

    /**
     * Returns null instead of throwing when getChildFragmentManager raises IllegalStateException,
     * as it does for a fragment that is not attached. Callers must handle a null result.
     */
    public static FragmentManager getSafeFragmentManager(Fragment fragment) {
        FragmentManager fragmentManager;
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        try {
            fragmentManager = fragment.getChildFragmentManager();
        } catch (IllegalStateException e) {
            HashMap hashMap = new HashMap();
            // Produces the event name "[ EXCEPTION ]". The map carries a fixed error site and the
            // exception message.
            String event = "[ #event# ]".replace("#event#", "EXCEPTION");
            hashMap.put("site_of_error", "UXCamFragmentDataBuilder::getChildFragmentManager()");
            hashMap.put("reason", e.getMessage());
            ErrorReporter.report(event, hashMap);
            fragmentManager = null;
        }
        return fragmentManager;
    }

    /**
     * Null or blank input returns the empty string. Otherwise the UTF-8 bytes are hashed with
     * SHA-256, turned into 64 lowercase hex chars, and cut to the first 6. If SHA-256 is
     * unavailable, the decimal hashCode is used instead, so "a" yields "97". That fallback can be
     * shorter than 6 chars or start with a minus sign.
     */
    public static String hashPrefix(String value) {
        String substring;
        if (value == null || StringSplitter.isBlank(value)) {
            return "";
        }
        String hex;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            Charset charset = StandardCharsets.UTF_8;
            Intrinsics.checkNotNullExpressionValue(charset, "UTF_8");
            byte[] bytes = value.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
            hex = bytesToHex(digest.digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            hex = String.valueOf(value.hashCode());
        }
        // Math.min keeps substring in range for short fallback strings such as "97".
        substring = hex.substring(0, Math.min(hex.length(), 6));
        Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
        return substring;
    }

    /**
     * Registers fragment lifecycle callbacks only when both the handler's settings and its policy
     * are enabled. The activity must then be a FragmentActivity, or the cast throws
     * ClassCastException. The tracker is built once and cached on the handler. Each call still
     * appends a new G_2 wrapping that same tracker to the callbacks list.
     */
    public static void registerFragmentCallbacks(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Lazy singleton setup, repeated before each use below: create AppRoot if absent, then
        // RecordingController with argument 4, then the handler built from both.
        if (ScreenVideoHandler.instance == null) {
            if (AppRoot.instance == null) {
                AppRoot.instance = new AppRoot();
            }
            AppRoot appRoot = AppRoot.instance;
            Intrinsics.checkNotNull(appRoot);
            if (RecordingController.instance == null) {
                RecordingController.instance = new RecordingController(4);
            }
            RecordingController recordingController = RecordingController.instance;
            Intrinsics.checkNotNull(recordingController);
            ScreenVideoHandler.instance = new ScreenVideoHandler(appRoot, recordingController);
        }
        ScreenVideoHandler screenVideoHandler = ScreenVideoHandler.instance;
        Intrinsics.checkNotNull(screenVideoHandler);
        boolean settingsEnabled = screenVideoHandler.getSettings().enabled;
        if (ScreenVideoHandler.instance == null) {
            if (AppRoot.instance == null) {
                AppRoot.instance = new AppRoot();
            }
            AppRoot appRoot = AppRoot.instance;
            Intrinsics.checkNotNull(appRoot);
            if (RecordingController.instance == null) {
                RecordingController.instance = new RecordingController(4);
            }
            RecordingController recordingController = RecordingController.instance;
            Intrinsics.checkNotNull(recordingController);
            ScreenVideoHandler.instance = new ScreenVideoHandler(appRoot, recordingController);
        }
        ScreenVideoHandler screenVideoHandler2 = ScreenVideoHandler.instance;
        Intrinsics.checkNotNull(screenVideoHandler2);
        // Both flags must be true. The settings flag was read first, and the policy flag is read
        // from a second lookup of the same singleton.
        if (screenVideoHandler2.getPolicy().enabled && settingsEnabled) {
            // Throws ClassCastException for a plain Activity.
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            FragmentManager supportFragmentManager = fragmentActivity.getSupportFragmentManager();
            if (ScreenVideoHandler.instance == null) {
                if (AppRoot.instance == null) {
                    AppRoot.instance = new AppRoot();
                }
                AppRoot appRoot = AppRoot.instance;
                Intrinsics.checkNotNull(appRoot);
                if (RecordingController.instance == null) {
                    RecordingController.instance = new RecordingController(4);
                }
                RecordingController recordingController = RecordingController.instance;
                Intrinsics.checkNotNull(recordingController);
                ScreenVideoHandler.instance = new ScreenVideoHandler(appRoot, recordingController);
            }
            ScreenVideoHandler screenVideoHandler3 = ScreenVideoHandler.instance;
            Intrinsics.checkNotNull(screenVideoHandler3);
            // Builds the tracker only on the first enabled call and stores it, so later calls
            // reuse the same object.
            if (screenVideoHandler3.tracker == null) {
                InternalApi internalApi = screenVideoHandler3.createInternalApi();
                K1_2 lifecycleCallbacks = new K1_2();
                lifecycleCallbacks.y = internalApi;
                screenVideoHandler3.tracker = lifecycleCallbacks;
            }
            K1_2 tracker = screenVideoHandler3.tracker;
            Intrinsics.checkNotNull(tracker);
            CursorHandler cursorHandler = supportFragmentManager.n;
            // Calling getClass throws NullPointerException if the manager's field is null, before
            // anything is added to the list.
            cursorHandler.getClass();
            ((CopyOnWriteArrayList) cursorHandler.callbacks).add(new G_2(tracker));
        }
    }

    /**
     * Sends the same event to the click session's gesture detector and to its scale detector, in
     * that order. A detector that is null is skipped. Getting the handler creates the singletons
     * on demand, as in registerFragmentCallbacks.
     */
    public static void forwardTouchEvent(MotionEvent motionEvent) {
        if (ScreenVideoHandler.instance == null) {
            if (AppRoot.instance == null) {
                AppRoot.instance = new AppRoot();
            }
            AppRoot appRoot = AppRoot.instance;
            Intrinsics.checkNotNull(appRoot);
            if (RecordingController.instance == null) {
                RecordingController.instance = new RecordingController(4);
            }
            RecordingController recordingController = RecordingController.instance;
            Intrinsics.checkNotNull(recordingController);
            ScreenVideoHandler.instance = new ScreenVideoHandler(appRoot, recordingController);
        }
        ScreenVideoHandler screenVideoHandler = ScreenVideoHandler.instance;
        Intrinsics.checkNotNull(screenVideoHandler);
        ClickSession clickSession = screenVideoHandler.getClickSession();
        GestureDetector gestureDetector = clickSession.gestureDetector;
        ScaleGestureDetector scaleGestureDetector = clickSession.scaleGestureDetector;
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(motionEvent);
        }
        if (scaleGestureDetector != null) {
            scaleGestureDetector.onTouchEvent(motionEvent);
        }
    }

    /**
     * Checks three keys in order and returns true at the first match. Parse errors are printed and
     * swallowed, giving false, and so does a missing version array. A null config also throws
     * inside the try and returns false.
     */
    public static boolean isRemotelyDisabled(Application application, JSONObject config) {
        try {
            // stopUntil is in seconds and is scaled to milliseconds. For example, 1700000000
            // disables until time 1700000000000 ms. A non-numeric value gives NaN, the comparison
            // is false, and the app is not disabled.
            if (config.has("stopUntil") && System.currentTimeMillis() < config.optDouble("stopUntil") * 1000.0d) {
                return true;
            }
            // Disables when the given number is at least 615. So 615 disables, and 614.9 does not.
            if (config.has("sdkVersionNewerThan") && 615.0d <= config.optDouble("sdkVersionNewerThan")) {
                return true;
            }
            // Disables when any listed entry matches the app's version name according to
            // StringReplacer.matches. An empty array never disables.
            if (config.has("appVersionNotInList")) {
                JSONArray excludedVersions = config.optJSONArray("appVersionNotInList");
                // If the key holds something other than an array, this throws, and the catch makes
                // the result false.
                Intrinsics.checkNotNull(excludedVersions);
                String str = (String) AppContext.getVersionInfo(application).first;
                int length = excludedVersions.length();
                for (int i = 0; i < length; i++) {
                    if (StringReplacer.matches(excludedVersions.getString(i), str)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Acts only on a collapsed cursor, and deletes only when the computed range intersects at
     * least one SpanMarker. The range is widened to cover every such span fully. Returns true only
     * when a delete happened. With no marker spans, nothing is changed and false is returned. A
     * null editable or a negative length returns false at once.
     */
    public static boolean deleteWithSpans(BatchEditor batchEditor, Editable editable, int beforeLength, int afterLength, boolean inCodePoints) {
        if (editable == null || beforeLength < 0 || afterLength < 0) {
            return false;
        }
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        boolean deleted = false;
        // A real selection (start != end) or no selection (-1) skips all work, and the method
        // returns false.
        if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
            int start;
            int end;
            if (inCodePoints) {
                // Step back over whole code points; -1 marks a broken surrogate pair or invalid range
                int pointsBefore = Math.max(beforeLength, 0);
                int length = editable.length();
                start = selectionStart;
                if (start < 0 || length < start || pointsBefore < 0) {
                    start = -1;
                } else {
                    boolean waitingForHigh = false;
                    // Counts whole code points, not chars. A surrogate pair costs one unit of
                    // pointsBefore and moves start back two chars.
                    while (pointsBefore != 0) {
                        start--;
                        if (start < 0) {
                            // Running off the start while a low surrogate still needs its high
                            // half fails. Otherwise start clamps to 0. For example, cursor 2 in
                            // "ab" with beforeLength 5 gives start 0.
                            start = waitingForHigh ? -1 : 0;
                            break;
                        }
                        char charAt = editable.charAt(start);
                        if (waitingForHigh) {
                            if (!Character.isHighSurrogate(charAt)) {
                                start = -1;
                                break;
                            }
                            pointsBefore--;
                            waitingForHigh = false;
                        } else if (!Character.isSurrogate(charAt)) {
                            pointsBefore--;
                        } else if (Character.isHighSurrogate(charAt)) {
                            start = -1;
                            break;
                        } else {
                            // A low surrogate seen first. The char before it must be its high
                            // surrogate, which completes one code point.
                            waitingForHigh = true;
                        }
                    }
                }
                // Step forward over whole code points in the same way
                int pointsAfter = Math.max(afterLength, 0);
                int textLength = editable.length();
                end = selectionEnd;
                if (end < 0 || textLength < end || pointsAfter < 0) {
                    end = -1;
                } else {
                    boolean waitingForLow = false;
                    // Example: in "a😀b" the emoji occupies chars 1 and 2. From cursor 1 with
                    // afterLength 1, the high surrogate moves end to 2, and the low surrogate
                    // moves it to 3 and uses up the count. So the whole emoji is covered.
                    while (pointsAfter != 0) {
                        if (end >= textLength) {
                            // Text ending after a high surrogate with no low half fails. Otherwise
                            // end clamps to the text length.
                            end = waitingForLow ? -1 : textLength;
                            break;
                        }
                        char charAt = editable.charAt(end);
                        if (waitingForLow) {
                            if (!Character.isLowSurrogate(charAt)) {
                                end = -1;
                                break;
                            }
                            pointsAfter--;
                            end++;
                            waitingForLow = false;
                        } else if (!Character.isSurrogate(charAt)) {
                            pointsAfter--;
                            end++;
                        } else if (Character.isLowSurrogate(charAt)) {
                            end = -1;
                            break;
                        } else {
                            end++;
                            waitingForLow = true;
                        }
                    }
                }
                // Any broken surrogate pair on either side aborts the call without deleting.
                if (start == -1 || end == -1) {
                    return deleted;
                }
            } else {
                // Char mode clamps to [0, length] and may split a surrogate pair. For example,
                // cursor 3 with beforeLength 5 gives start 0.
                start = Math.max(selectionStart - beforeLength, 0);
                end = Math.min(selectionEnd + afterLength, editable.length());
            }
            SpanMarker[] spanMarkerArr = (SpanMarker[]) editable.getSpans(start, end, SpanMarker.class);
            if (spanMarkerArr != null && spanMarkerArr.length > 0) {
                for (SpanMarker spanMarker : spanMarkerArr) {
                    int spanStart = editable.getSpanStart(spanMarker);
                    int spanEnd = editable.getSpanEnd(spanMarker);
                    // Widens to whole spans. For example, a range of 4..5 with a marker spanning
                    // 2..8 deletes 2..8.
                    start = Math.min(spanStart, start);
                    end = Math.max(spanEnd, end);
                }
                // Clamps again, because span bounds replaced the earlier clamped values.
                int max3 = Math.max(start, 0);
                int min = Math.min(end, editable.length());
                batchEditor.beginBatchEdit();
                editable.delete(max3, min);
                batchEditor.endBatchEdit();
                deleted = true;
            }
        }
        return deleted;
    }

    @Override
    public BufferedReader readLogcat() throws IOException {
        String[] command = new String[3];
        command[0] = "logcat";
        command[1] = "-d";
        command[2] = "-v epoch";
        Process process = Runtime.getRuntime().exec(command);
        return new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    @Override
    public void clearLogcat() {
        try {
            String[] command = new String[2];
            command[0] = "logcat";
            command[1] = "-c";
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
        }
    }

    @Override
    public void onSessionEnd() {
    }

    @Override
    public long echo(long j) {
        return j;
    }

    @Override
    public void onFlush() {
    }

    /**
     * Writes two lowercase hex digits per byte. b & 255 turns the signed byte into 0..255, so -1
     * becomes "ff", and 10 becomes "a", padded to "0a". A 32-byte SHA-256 digest gives 64 chars.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            String hexString = Integer.toHexString(b & 255);
            if (hexString.length() == 1) {
                sb.append('0');
            }
            sb.append(hexString);
        }
        String hex = sb.toString();
        Intrinsics.checkNotNullExpressionValue(hex, "hexString.toString()");
        return hex;
    }

    @Override
    public void onWrite(String str) {
    }

    @Override
    public void close() {
    }
    public static SessionHelper instance;

    /**
     * Creates the folder if needed. The <markerName>.usid marker is written only when no file in the
     * folder passes the filter. A null listing, from an I/O error, writes nothing.
     */
    public void createSessionMarker(File sessionFolder, String markerName) {
        Intrinsics.checkNotNullParameter(sessionFolder, "sessionFolder");
        if (!sessionFolder.exists()) {
            sessionFolder.mkdirs();
        }
        // For example, markerName "abc" gives the file abc.usid inside sessionFolder.
        File marker = new File(sessionFolder, markerName.concat(".usid"));
        TaggedLogger logger = Loggers.tag("file72");
        marker.getAbsolutePath();
        logger.getClass();
        File[] listFiles = sessionFolder.listFiles(new ReplayFileFilter(this, 0));
        if (listFiles != null && listFiles.length == 0) {
            try {
                // createNewFile leaves an existing marker untouched. A failure is only printed.
                marker.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false for every input, including null and empty sequences.
     */
    public boolean isEmpty(CharSequence charSequence) {
        return false;
    }

    @Override
    public Sink createNoOpSink(int i, int j) {
        return new NoOpSink();
    }

    /**
     * Keeps the registrar's order and size. Each component with a non-null name is replaced by a
     * copy with the same interfaces, dependencies, instantiation, type and events. Only its
     * factory changes, to a ComponentFactoryWrapper holding the name and the original component.
     * Components with a null name are passed through unchanged. The cast assumes that
     * getComponents returns ComponentSpec items.
     */
    public List wrapComponents(ComponentRegistrar componentRegistrar) {
        List arrayList = new ArrayList();
        for (ComponentSpec component : (List<ComponentSpec>) componentRegistrar.getComponents()) {
            String str = component.name;
            if (str != null) {
                ComponentFactoryWrapper factory = new ComponentFactoryWrapper(str, component, 20);
                Set providedInterfaces = component.providedInterfaces;
                Set dependencies = component.dependencies;
                int instantiation = component.instantiation;
                int type = component.type;
                component = new ComponentSpec(str, providedInterfaces, dependencies, instantiation, type, factory, component.publishedEvents);
            }
            arrayList.add(component);
        }
        return arrayList;
    }

    @Override
    public void onConfigured(SinkConfig sinkConfig) {
    }
}
