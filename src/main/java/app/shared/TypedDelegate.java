/*
 * Gathers many callback and helper roles in one class, where each instance carries an int type and
 * an Object target. The constructor chooses both, and every method casts target to the one class
 * it needs. Calling a method on an instance built for another role therefore fails with
 * ClassCastException. Only onMenuModeChange, onMenuItemSelected and toString branch on type
 * itself. Static helpers turn org.json trees into plain maps and lists. The lazily created shared
 * instance starts with a null target, which getPrefs later fills with SharedPreferences.
 */
package app.shared;

import app.compat.ImageFilter;

import ui.RunnableTask;

import viewcompat.ViewCompatHelper;
import viewcompat.InsetsCompat;
import viewcompat.WindowInsets;
import viewcompat.InsetsListener;

import audio.AudioSinkListener;

import common.GestureGroup;
import common.Intrinsics;

import channel.ChannelClient;

import textinput.TextInputConfig;
import textinput.TextEditState;

import app.render.LayoutSpec;

import app.analytics.DisposeCallback;

import app.measurement.AppMeasurement;
import app.measurement.AppMeasurementHelper;
import app.measurement.BasePacket;
import app.measurement.ConsentStatus;
import app.measurement.EventRecorder;
import app.measurement.EventSink;
import app.measurement.PositionInfo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.compose.ui.platform.AndroidComposeView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.datastore.preferences.protobuf.q0_2;
import androidx.media.AudioAttributesImpl;
import androidx.media.AudioAttributesImplApi21;

import com.google.android.gms.internal.measurement.K1_2;

import errors.ErrorLogger;

import codec.ErrorHolder;

import component.BaseComponent;

import config.ViewConfig;

import context.AppContext;

import coordinator.CoordinatorParams;

import cues.Cue;
import cues.CueBuilder;

import format.AudioConfig;

import io.flutter.plugin.editing.ListenableEditingState;
import io.flutter.plugin.editing.TextInputPlugin;

import subtitle.CueGroup;
import subtitle.TrackOutput;
import subtitle.Listener;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import window.ToolbarHolder;
import window.WindowCallback;
import window.WindowHolder;

import log.Logger;

import logging.ConsentPartner;

import media.Assertions;
import media.CueConsumer;
import media.ParsableBytes;
import media.Versions;

import options.SubtitleDecoder;

import menu.MenuBuilder;
import menu.MenuPresenter;
import menu.MenuItemInfo;
import menu.PopupMenuHelper;
import menu.PopupMenuItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import platform.AudioBuilderHelper;

import points.DefaultFilters;
import points.PointConfig;

import precondition.Checks;

import widget.EventListener;
import widget.MenuHolder;
import widget.ToolbarCallback;

import renderer.ReplayState;

import webvtt.CueAssembler;
import webvtt.CueParser;

import collections.CollectionUtils2;

public class TypedDelegate implements DisposeCallback, MenuPresenter, SubtitleDecoder, EventListener, ToolbarCallback, Listener, InsetsListener, EventSink {
    /**
     * Created by getInstance with type 7, whose target starts null so that getPrefs can load the
     * preferences on first use.
     */
    public static TypedDelegate sharedInstance;
    /**
     * Fixed by the constructor; 9 selects the window-holder branches of the menu callbacks and 24
     * selects the consent-string form of toString.
     */
    public final int type;
    /**
     * Its runtime class follows from the constructor used, for example a ConcurrentHashMap for
     * type 6, a PointConfig for 12 or an EnumMap for 24; getPrefs may replace a null target later.
     */
    public Object target;

    /**
     * Compares raw pixel sizes, so a square display counts as not landscape.
     */
    public static boolean isLandscape(Activity context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        return width > height;
    }

    /**
     * Repeated calls return the same instance once it exists.
     */
    public static TypedDelegate getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new TypedDelegate(7);
        }
        return sharedInstance;
    }

    /**
     * Recurses so that nested arrays become ArrayLists and nested objects become HashMaps at any
     * depth; other values, including the JSONObject.NULL sentinel, are added exactly as array.get
     * returns them.
     */
    public static ArrayList toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return (ArrayList) list;
    }

    /**
     * Same recursion as toList; any key order from keys() is lost because the result is a HashMap.
     */
    public static HashMap toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = object.get(key);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return (HashMap) map;
    }

    /**
     * Target must be the Activity whose private preferences hold the picker result. Paths go in as
     * a string set, so duplicate paths collapse and their order is lost. A null argument leaves
     * the earlier value of its key in place, and apply writes in the background.
     */
    public void saveImagePickerResult(String errorCode, String errorMessage, ArrayList imagePaths) {
        Activity activity = (Activity) this.target;
        SharedPreferences.Editor editor = activity.getSharedPreferences("flutter_image_picker_shared_preference", Context.MODE_PRIVATE).edit();
        if (imagePaths != null) {
            editor.putStringSet("flutter_image_picker_image_path", new HashSet(imagePaths));
        }
        if (errorCode != null) {
            editor.putString("flutter_image_picker_error_code", errorCode);
        }
        if (errorMessage != null) {
            editor.putString("flutter_image_picker_error_message", errorMessage);
        }
        editor.apply();
    }

    /**
     * Target must be a TextInputPlugin. The old editing state h receives e(plugin) before it is
     * replaced, and the new state receives a(plugin) only after the other fields are set. Setting
     * i to true makes the next onTextChanged call restartInput. Clearing m drops the rectangle
     * stored by updateClipBounds.
     */
    public void resetEditing(int editType, TextInputConfig config) {
        TextInputPlugin textInputPlugin = (TextInputPlugin) this.target;
        textInputPlugin.d();
        textInputPlugin.f = config;
        textInputPlugin.e = new LayoutSpec(2, editType, 4);
        ListenableEditingState editingState = textInputPlugin.h;
        editingState.e(textInputPlugin);
        ChannelClient channelClient = config.j;
        // The new state is seeded from config.j.F when config.j is present, otherwise from null.
        textInputPlugin.h = new ListenableEditingState(channelClient != null ? (TextEditState) channelClient.F : null, textInputPlugin.a);
        textInputPlugin.e(config);
        textInputPlugin.i = true;
        if (textInputPlugin.e.row == 3) {
            textInputPlugin.p = false;
        }
        textInputPlugin.m = null;
        textInputPlugin.h.a(textInputPlugin);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        // Type 9 treats target as a WindowHolder; every other type treats it as an ActionMenuView
        // and forwards to its b0 callback when one is set.
        switch (this.type) {
            case 9:
                WindowHolder windowHolder = (WindowHolder) this.target;
                boolean panelOpen = windowHolder.a.a.p();
                WindowCallback windowCallback = windowHolder.b;
                // When windowHolder.a.a.p() is true the panel is reported closed; otherwise
                // onMenuOpened runs only if onPreparePanel accepts the menu. Both calls use
                // feature id 108.
                if (panelOpen) {
                    windowCallback.onPanelClosed(108, menu);
                    break;
                } else if (windowCallback.onPreparePanel(0, null, menu)) {
                    windowCallback.onMenuOpened(108, menu);
                    break;
                }
                break;
            default:
                MenuPresenter callback = ((ActionMenuView) this.target).b0;
                if (callback != null) {
                    callback.onMenuModeChange(menu);
                    break;
                }
                break;
        }
    }

    /**
     * values is read as a 16-entry matrix: entries 12, 13 and 15 give the image of the origin, and
     * affine is true when entries 3 and 7 are 0 and entry 15 is 1. Each bounds pair starts with
     * both entries set to that image. K1_2 receives the matrix, the flag and the bounds array, and
     * its l method is then called with the other three corners of the width by height box.
     */
    public void updateClipBounds(double width, double height, double[] values) {
        TextInputPlugin textInputPlugin = (TextInputPlugin) this.target;
        textInputPlugin.getClass();
        double[] bounds = new double[4];
        boolean affine = values[3] == 0.0d && values[7] == 0.0d && values[15] == 1.0d;
        bounds[0] = values[12] / values[15];
        bounds[1] = bounds[0];
        bounds[2] = values[13] / values[15];
        bounds[3] = bounds[2];
        K1_2 polygon = new K1_2();
        polygon.x = affine;
        polygon.y = values;
        polygon.F = bounds;
        polygon.l(width, 0.0d);
        polygon.l(width, height);
        polygon.l(0.0d, height);
        float density = textInputPlugin.a.getContext().getResources().getDisplayMetrics().density;
        double scale = density;
        // Bounds are scaled by screen density, with left and top truncated and right and bottom
        // rounded up. Bounds {10.2, 50.7, 5.0, 20.1} at density 2 give Rect(20, 10, 102, 41).
        textInputPlugin.m = new Rect((int) (bounds[0] * scale), (int) (bounds[2] * scale), (int) Math.ceil(bounds[1] * scale), (int) Math.ceil(bounds[3] * scale));
    }

    public void onTextChanged(TextEditState state) {
        TextInputPlugin textInputPlugin = (TextInputPlugin) this.target;
        View view = textInputPlugin.a;
        // The comparison runs only when no restart is already pending and the previous state has d
        // >= 0 and e > d; otherwise i is left as it was. Old text "ab" at 3..5 against new "ab" at
        // 0..2 avoids a restart, while new "ac" forces one.
        if (!textInputPlugin.i) {
            TextEditState textEditState = textInputPlugin.o;
            if (textEditState != null) {
                int oldStart = textEditState.d;
                if (oldStart >= 0) {
                    int oldEnd = textEditState.e;
                    if (oldEnd > oldStart) {
                        // Input is restarted unless the old composing text equals the new one.
                        int oldLength = oldEnd - oldStart;
                        int newStart = state.d;
                        int newLength = state.e - newStart;
                        // restart stays true when lengths differ or any character differs.
                        boolean restart = true;
                        if (oldLength == newLength) {
                            int offset = 0;
                            while (true) {
                                if (offset >= oldLength) {
                                    restart = false;
                                    break;
                                }
                                if (textEditState.a.charAt(offset + oldStart) != state.a.charAt(offset + newStart)) {
                                    break;
                                }
                                offset++;
                            }
                        }
                        textInputPlugin.i = restart;
                    }
                }
            }
        }
        // The state is stored and handed to h.f before the restart, and i is cleared afterwards so
        // one change restarts input at most once.
        textInputPlugin.o = state;
        ListenableEditingState editingState = textInputPlugin.h;
        editingState.f(state);
        if (textInputPlugin.i) {
            textInputPlugin.b.restartInput(view);
            textInputPlugin.i = false;
        }
    }

    /**
     * Target must be an AudioAttributes.Builder, which only the default branch of the int
     * constructor creates. The method returns this so that calls can be chained.
     */
    public TypedDelegate setUsage(int usage) {
        int builderUsage;
        // The assistant usage is sent to the builder as navigation guidance; every other value
        // passes through.
        if (usage == AudioAttributes.USAGE_ASSISTANT) {
            builderUsage = AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;
        } else {
            builderUsage = usage;
        }
        AudioAttributes.Builder builder = (AudioAttributes.Builder) this.target;
        builder.setUsage(builderUsage);
        return this;
    }

    /**
     * Behaves exactly like setUsage, including the assistant remapping.
     */
    public TypedDelegate withUsage(int usage) {
        return setUsage(usage);
    }

    // Removes the head of the binary heap kept in the list, together with any copies of it.
    public int removeMin() {
        // Parents hold values at least as large as their children at 2p+1 and 2p+2, so index 0
        // holds the largest value. An empty list reaches throw null, which raises a
        // NullPointerException.
        List list = (List) this.target;
        boolean z = list.size() > 0;
        if (!z) {
            Logger.q("Set is empty");
            throw null;
        }
        int head = ((Number) list.get(0)).intValue();
        while (!list.isEmpty() && ((Number) list.get(0)).intValue() == head) {
            // Slot 0 takes the value from CollectionUtils2.k0, the last slot is dropped, and the
            // new slot 0 then sifts down.
            list.set(0, CollectionUtils2.k0(list));
            int size = list.size();
            list.remove(size - 1);
            int newSize = list.size();
            int half = list.size() >>> 1;
            int parent = 0;
            // Only indexes below size/2 have children. The larger child swaps up, and on a tie the
            // left child is tried. From [1, 5, 7], the right child 7 beats 5 and 1 and swaps in,
            // giving [7, 5, 1].
            while (parent < half) {
                int parentValue = ((Number) list.get(parent)).intValue();
                int right = (parent + 1) * 2;
                int left = right - 1;
                int leftValue = ((Number) list.get(left)).intValue();
                if (right < newSize) {
                    int rightValue = ((Number) list.get(right)).intValue();
                    if (rightValue > leftValue) {
                        if (rightValue > parentValue) {
                            list.set(parent, Integer.valueOf(rightValue));
                            list.set(right, Integer.valueOf(parentValue));
                            parent = right;
                            continue;
                        }
                        break;
                    }
                }
                if (leftValue <= parentValue) {
                    break;
                }
                list.set(parent, Integer.valueOf(leftValue));
                list.set(left, Integer.valueOf(parentValue));
                parent = left;
            }
        }
        return head;
    }

    public void logEvent(int type, String event, List items, boolean isRewarded, boolean isInterstitial) {
        ConsentPartner consentPartner;
        // type picks the PositionInfo member: 1 gives Q, 2 gives K, L or J, 4 gives R, and 5 gives
        // N, O or M. Every other type, including 3, gives P. For types 2 and 5, isRewarded is
        // checked first, so it wins when both flags are true.
        int index = type - 1;
        BaseComponent component = (EventRecorder) this.target;
        if (index != 0) {
            if (index != 1) {
                if (index != 3) {
                    if (index != 4) {
                        PositionInfo positionInfo = ((AppMeasurementHelper) component.target).I;
                        AppMeasurementHelper.j(positionInfo);
                        consentPartner = positionInfo.P;
                    } else if (isRewarded) {
                        PositionInfo positionInfo = ((AppMeasurementHelper) component.target).I;
                        AppMeasurementHelper.j(positionInfo);
                        consentPartner = positionInfo.N;
                    } else if (!isInterstitial) {
                        PositionInfo positionInfo = ((AppMeasurementHelper) component.target).I;
                        AppMeasurementHelper.j(positionInfo);
                        consentPartner = positionInfo.O;
                    } else {
                        PositionInfo positionInfo = ((AppMeasurementHelper) component.target).I;
                        AppMeasurementHelper.j(positionInfo);
                        consentPartner = positionInfo.M;
                    }
                } else {
                    PositionInfo positionInfo = ((AppMeasurementHelper) component.target).I;
                    AppMeasurementHelper.j(positionInfo);
                    consentPartner = positionInfo.R;
                }
            } else if (isRewarded) {
                PositionInfo positionInfo = ((AppMeasurementHelper) component.target).I;
                AppMeasurementHelper.j(positionInfo);
                consentPartner = positionInfo.K;
            } else if (!isInterstitial) {
                PositionInfo positionInfo = ((AppMeasurementHelper) component.target).I;
                AppMeasurementHelper.j(positionInfo);
                consentPartner = positionInfo.L;
            } else {
                PositionInfo positionInfo = ((AppMeasurementHelper) component.target).I;
                AppMeasurementHelper.j(positionInfo);
                consentPartner = positionInfo.J;
            }
        } else {
            PositionInfo positionInfo = ((AppMeasurementHelper) component.target).I;
            AppMeasurementHelper.j(positionInfo);
            consentPartner = positionInfo.Q;
        }
        // One item goes to c with the item before the event, two items to d and three to e. Any
        // other count, zero included, calls b with the event alone and drops the items.
        int size = items.size();
        if (size != 1) {
            if (size == 2) {
                consentPartner.d(event, items.get(0), items.get(1));
                return;
            } else if (size != 3) {
                consentPartner.b(event);
                return;
            } else {
                consentPartner.e(event, items.get(0), items.get(1), items.get(2));
                return;
            }
        }
        consentPartner.c(items.get(0), event);
    }

    public void setConsentSource(BasePacket packet, int source) {
        // Codes -30, -20, -10, 0 and 30 map to TCF, API, MANIFEST, API and INITIALIZATION; any
        // other code, such as 10, stores UNSET. A later call for the same packet replaces the
        // earlier entry.
        ConsentStatus consentStatus = ConsentStatus.UNSET;
        if (source != -30) {
            if (source != -20) {
                if (source != -10) {
                    if (source != 0) {
                        if (source == 30) {
                            consentStatus = ConsentStatus.INITIALIZATION;
                        }
                    } else {
                        consentStatus = ConsentStatus.API;
                    }
                } else {
                    consentStatus = ConsentStatus.MANIFEST;
                }
            } else {
                consentStatus = ConsentStatus.API;
            }
        } else {
            consentStatus = ConsentStatus.TCF;
        }
        ((EnumMap) this.target).put(packet, consentStatus);
    }

    /**
     * Stores the status unchanged and overwrites any earlier entry for the packet.
     */
    public void setConsentStatus(BasePacket packet, ConsentStatus status) {
        ((EnumMap) this.target).put(packet, status);
    }

    @Override
    public void onEvent(String appId, String event, Bundle params) {
        // TextUtils.isEmpty covers both null and "". With no helper O the event is dropped
        // silently; otherwise it is reported through J.c on its PositionInfo.
        if (TextUtils.isEmpty(appId)) {
            AppMeasurementHelper appMeasurementHelper = ((AppMeasurement) this.target).O;
            if (appMeasurementHelper != null) {
                PositionInfo positionInfo = appMeasurementHelper.I;
                AppMeasurementHelper.j(positionInfo);
                positionInfo.J.c(event, "AppId not known when logging event");
                return;
            }
            return;
        }
        ((AppMeasurement) this.target).g().G(new tasks.MeasurementTask(this, appId, event, params));
    }

    @Override
    public void onSuccess(Object obj) {
        // The cast accepts null, but any non-null value that is not a Void throws
        // ClassCastException.
        Void ignored = (Void) obj;
    }

    @Override
    public void setRadius(int radius) {
        ((PointConfig) this.target).b = radius;
        // Accepts 10 through 50 inclusive; other radii throw IllegalArgumentException.
        if (radius < 10 || radius > 50) {
            throw new IllegalArgumentException("Radius not within bounds.");
        }
    }

    @Override
    public void parseSamples(byte[] data, int offset, int limit, TrackOutput outputSampleMetadata, CueConsumer output) {
        Cue cue;
        // Target must be the ParsableBytes created for type 22. The buffer is pointed at data with
        // F and H before any box is read.
        ParsableBytes buffer = (ParsableBytes) this.target;
        buffer.F(limit + offset, data);
        buffer.H(offset);
        ArrayList arrayList = new ArrayList();
        while (buffer.a() > 0) {
            Assertions.b("Incomplete Mp4Webvtt Top Level box header found.", buffer.a() >= 8);
            // Each box header holds two ints, size and then type; the size counts its own 8 header
            // bytes. Boxes of any other type skip size - 8 bytes through I.
            int boxSize = buffer.i();
            if (buffer.i() == 1987343459) {
                int remaining = boxSize - 8;
                CharSequence setting = null;
                CueBuilder builder = null;
                while (remaining > 0) {
                    Assertions.b("Incomplete vtt cue box header found.", remaining >= 8);
                    int childSize = buffer.i();
                    int childType = buffer.i();
                    // A child of size 20 carries 12 payload bytes and lowers remaining by 20 in
                    // total. Child types other than the two checked below only count toward
                    // remaining.
                    int payloadSize = childSize - 8;
                    remaining -= 8;
                    String payload = new String(buffer.a, buffer.b, payloadSize, StandardCharsets.UTF_8);
                    buffer.I(payloadSize);
                    remaining -= payloadSize;
                    if (childType == 1937011815) {
                        CueAssembler cueAssembler = new CueAssembler();
                        CueParser.e(payload, cueAssembler);
                        builder = cueAssembler.a();
                    } else if (childType == 1885436268) {
                        setting = CueParser.f(null, Collections.emptyList(), payload.trim());
                    }
                }
                // A missing setting child becomes "", so every matched box still yields a cue.
                if (setting == null) {
                    setting = "";
                }
                // With no builder from a payload child, a new CueAssembler receives the setting
                // through its c field instead.
                if (builder != null) {
                    builder.a = setting;
                    cue = builder.a();
                } else {
                    Pattern pattern = CueParser.a;
                    CueAssembler cueAssembler2 = new CueAssembler();
                    cueAssembler2.c = setting;
                    cue = cueAssembler2.a().a();
                }
                arrayList.add(cue);
            } else {
                buffer.I(boxSize - 8);
            }
        }
        // All cues from the sample go out in one CueGroup, and both of its time fields receive the
        // same constant.
        output.accept(new CueGroup(arrayList, -9223372036854775807L, -9223372036854775807L));
    }

    @Override
    public void onError(Throwable e) {
        // Target is an ErrorHolder whose target must be an ErrorLogger. A CodecException is logged
        // with code 1 and keeps its specific type; any other throwable is logged with code 0.
        if (e instanceof MediaCodec.CodecException) {
            ErrorLogger errorLogger = (ErrorLogger) ((ErrorHolder) this.target).target;
            errorLogger.getClass();
            errorLogger.b(1, e.getMessage(), (MediaCodec.CodecException) e);
            return;
        }
        ((ErrorLogger) ((ErrorHolder) this.target).target).b(0, e.getMessage(), e);
    }

    @Override
    public void scheduleSubmenuOpen(MenuBuilder menuBuilder, MenuItemInfo item) {
        PopupMenuHelper popupMenuHelper = (PopupMenuHelper) this.target;
        // A null token removes every pending callback on handler I, so an open scheduled earlier
        // is cancelled even when the menu is not found.
        popupMenuHelper.I.removeCallbacksAndMessages(null);
        ArrayList menuItems = popupMenuHelper.K;
        int size = menuItems.size();
        int index = 0;
        while (true) {
            if (index >= size) {
                index = -1;
                break;
            } else if (menuBuilder == ((PopupMenuItem) menuItems.get(index)).b) {
                break;
            } else {
                index++;
            }
        }
        if (index == -1) {
            return;
        }
        int nextIndex = index + 1;
        // The task gets the item after the match, or null when the match is last. It is posted
        // with menuBuilder as its token 200 ms ahead, so cancelPendingOpen can remove it by menu.
        popupMenuHelper.I.postAtTime(new tasks.MeasurementTask(this, nextIndex < menuItems.size() ? (PopupMenuItem) menuItems.get(nextIndex) : null, item, menuBuilder, 1), menuBuilder, SystemClock.uptimeMillis() + 200);
    }

    @Override
    public void setPoints(ArrayList points) {
        ((PointConfig) this.target).a = points;
        // An empty list throws IllegalArgumentException.
        if (points.isEmpty()) {
            throw new IllegalArgumentException("No input points.");
        }
    }

    @Override
    public void setWeight(double weight) {
        ((PointConfig) this.target).e = weight;
    }

    @Override
    public int getType() {
        // Returns 2 whatever this instance's type is.
        return 2;
    }

    @Override
    public void setFilter(ImageFilter filter) {
        ((PointConfig) this.target).c = filter;
    }

    @Override
    public void setOpacity(double opacity) {
        ((PointConfig) this.target).d = opacity;
        // Accepts 0 through 1 inclusive; other values throw IllegalArgumentException.
        if (opacity < 0.0d || opacity > 1.0d) {
            throw new IllegalArgumentException("Opacity must be in range [0, 1]");
        }
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.target;
        // Nothing runs when the insets equal the stored Q; Objects.equals also handles a null Q.
        if (!Objects.equals(coordinatorLayout.Q, insets)) {
            coordinatorLayout.Q = insets;
            // R records whether insets.d() is positive. Drawing is skipped only when that is false
            // and the layout has no background.
            boolean hasTopInset = insets.d() > 0;
            coordinatorLayout.R = hasTopInset;
            coordinatorLayout.setWillNotDraw(!hasTopInset && coordinatorLayout.getBackground() == null);
            InsetsCompat insetsCompat = insets.a;
            if (!insetsCompat.m()) {
                int childCount = coordinatorLayout.getChildCount();
                int i = 0;
                while (true) {
                    if (i >= childCount) {
                        break;
                    }
                    View childAt = coordinatorLayout.getChildAt(i);
                    WeakHashMap weakHashMap = ViewCompatHelper.a;
                    if (childAt.getFitsSystemWindows()) {
                        if (((CoordinatorParams) childAt.getLayoutParams()).a != null && insetsCompat.m()) {
                            break;
                        }
                    }
                    i++;
                }
            }
            // Layout is requested after every change of insets, and the insets are returned as
            // received in all cases.
            coordinatorLayout.requestLayout();
        }
        return insets;
    }

    @Override
    public void cancelPendingOpen(MenuBuilder menu, MenuItemInfo item) {
        ((PopupMenuHelper) this.target).I.removeCallbacksAndMessages(menu);
    }

    public boolean hasViewListener(View view) {
        boolean found;
        synchronized (this) {
            // Keys are WeakReferences, and each key's referent is compared to view by identity, so
            // a cleared reference never matches. The scan is linear and holds this instance's
            // lock.
            Set keys = ((ConcurrentHashMap) this.target).keySet();
            Intrinsics.d(keys, "viewsWithListenerAdded.keys");
            found = false;
            if (!(keys instanceof Collection) || !keys.isEmpty()) {
                Iterator it = keys.iterator();
                while (it.hasNext()) {
                    if (((WeakReference) it.next()).get() == view) {
                        found = true;
                        break;
                    }
                }
            }
        }
        return found;
    }

    // Sifts the value up the heap, skipping it when it equals the first or the last entry.
    public void insert(int value) {
        // A value equal to an inner entry is still added; removeMin later removes every copy of
        // the head.
        List list = (List) this.target;
        if (!list.isEmpty()) {
            int first = ((Number) list.get(0)).intValue();
            if (first == value) {
                return;
            }
            if (((Number) list.get(list.size() - 1)).intValue() == value) {
                return;
            }
        }
        int size = list.size();
        list.add(Integer.valueOf(value));
        while (size > 0) {
            // ((size + 1) >>> 1) - 1 is the parent of slot size. Adding 8 to [9, 5, 7] moves 5
            // down into slot 3, stops below 9 and gives [9, 8, 7, 5].
            int i = ((size + 1) >>> 1) - 1;
            int parentValue = ((Number) list.get(i)).intValue();
            if (value <= parentValue) {
                break;
            }
            list.set(size, Integer.valueOf(parentValue));
            size = i;
        }
        list.set(size, Integer.valueOf(value));
    }

    public AudioAttributesImpl buildAudioAttributes() {
        // Each call builds new attributes from the builder's current settings.
        return new AudioAttributesImplApi21(((AudioAttributes.Builder) this.target).build());
    }

    /**
     * Missing ids and unparsable JSON both return null, and a parse failure also prints its stack
     * trace. A stored {"a":1} under id x becomes {message={a=1, to=x}}.
     */
    public HashMap loadPendingMessage(String id) {
        String string = getPrefs().getString(id, null);
        if (string != null) {
            try {
                HashMap map = new HashMap(1);
                HashMap map2 = toMap(new JSONObject(string));
                map2.put("to", id);
                map.put("message", map2);
                return map;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String toString() {
        switch (this.type) {
            case 24:
                // The string is "1" followed by the x of each BasePacket's status in enum
                // declaration order, with UNSET standing in for packets never set.
                StringBuilder sb = new StringBuilder("1");
                for (BasePacket basePacket : BasePacket.values()) {
                    ConsentStatus consentStatus = (ConsentStatus) ((EnumMap) this.target).get(basePacket);
                    if (consentStatus == null) {
                        consentStatus = ConsentStatus.UNSET;
                    }
                    sb.append(consentStatus.x);
                }
                return sb.toString();
            default:
                return super.toString();
        }
    }

    public SharedPreferences getPrefs() {
        // A null target is cast without error, so type 7 loads the preferences on first call.
        // AppContext.c must already be set by then.
        if (((SharedPreferences) this.target) == null) {
            this.target = AppContext.c.getSharedPreferences("io.flutter.plugins.firebase.messaging", Context.MODE_PRIVATE);
        }
        return (SharedPreferences) this.target;
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder builder, MenuItem item) {
        // Type 9 never handles the item. Other types need ActionMenuView.g0 to be a TypedDelegate
        // whose target is a Toolbar.
        switch (this.type) {
            case 9:
                return false;
            default:
                ToolbarCallback toolbarCallback = ((ActionMenuView) this.target).g0;
                boolean selected = false;
                if (toolbarCallback != null) {
                    Toolbar toolbar = (Toolbar) ((TypedDelegate) toolbarCallback).target;
                    boolean handled;
                    // toolbar.m0.a() returning true claims the item; otherwise the selection is
                    // offered through o0, and a null o0 leaves the item unhandled.
                    if (toolbar.m0.a()) {
                        handled = true;
                    } else {
                        MenuHolder menuHolder = toolbar.o0;
                        handled = menuHolder != null ? ((ToolbarHolder) menuHolder).a.b.x.onMenuItemSelected(0, item) : false;
                    }
                    if (handled) {
                        selected = true;
                    }
                }
                return selected;
        }
    }

    public void onAudioSinkError(Exception e) {
        Assertions.m("MediaCodecAudioRenderer", "Audio sink error", e);
        AudioSinkListener audioSinkListener = ((ReplayState) this.target).g1;
        Handler handler = audioSinkListener.a;
        // With no handler the error reaches only Assertions.m; otherwise an ErrorTask carries it
        // to the listener's handler.
        if (handler != null) {
            handler.post(new renderer.ErrorTask(audioSinkListener, e, 4));
        }
    }

    public void removeNotificationId(String id) {
        getPrefs().edit().remove(id).apply();
        // Ids are kept as a comma-terminated list. A comma is put in front so that only whole
        // entries match, not longer ids that end with this one.
        String string = getPrefs().getString("notification_ids", "");
        if (string.isEmpty()) {
            return;
        }
        // Removing b from "a,b,ab," turns ",a,b,ab," into ",a,ab," and stores "a,ab,"; replace
        // drops every whole copy of the entry.
        getPrefs().edit().putString("notification_ids", ("," + string).replace("," + id + ",", ",").substring(1)).apply();
    }

    public TypedDelegate(int type) {
        this.type = type;
        // Type 7 leaves target null for getPrefs, and every unlisted type gets an
        // AudioAttributes.Builder. The PointConfig defaults of radius 20 and opacity 0.7 fall
        // inside the ranges that setRadius and setOpacity enforce.
        switch (type) {
            case 6:
                this.target = new ConcurrentHashMap();
                break;
            case 7:
                break;
            case 12:
                PointConfig pointConfig = new PointConfig();
                pointConfig.b = 20;
                pointConfig.c = DefaultFilters.N;
                pointConfig.d = 0.7d;
                pointConfig.e = 0.0d;
                this.target = pointConfig;
                break;
            case 22:
                this.target = new ParsableBytes();
                break;
            case 24:
                this.target = new EnumMap(BasePacket.class);
                break;
            case 29:
                this.target = new ArrayList();
                break;
            default:
                this.target = new AudioAttributes.Builder();
                break;
        }
    }

    /**
     * Stores the pair as given, with no check that target matches what type's methods cast it to.
     */
    public TypedDelegate(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    public TypedDelegate(ViewConfig viewConfig) {
        this.type = 14;
        Checks.g(viewConfig);
        this.target = viewConfig;
    }

    public TypedDelegate(EventRecorder eventRecorder) {
        this.type = 25;
        // A null recorder throws NullPointerException before any field is set.
        Objects.requireNonNull(eventRecorder);
        this.target = eventRecorder;
    }

    public TypedDelegate(AppMeasurement appMeasurement) {
        this.type = 27;
        Objects.requireNonNull(appMeasurement);
        this.target = appMeasurement;
    }

    public TypedDelegate(EnumMap enumMap) {
        this.type = 24;
        // Entries are copied into a new map, so later puts on the argument do not reach this
        // instance.
        EnumMap copy = new EnumMap(BasePacket.class);
        this.target = copy;
        copy.putAll(enumMap);
    }

    public TypedDelegate(GestureGroup gestureGroup) {
        this.type = 3;
        Intrinsics.e(gestureGroup, "gestureContentRepository");
        this.target = gestureGroup;
    }

    public TypedDelegate(AudioConfig audioConfig) {
        this.type = 4;
        // Extra builder calls run on platform levels 29 and 32 or above. Target ends up as built
        // AudioAttributes rather than a Builder, so setUsage and buildAudioAttributes cannot be
        // used on this instance.
        AudioAttributes.Builder flags = new AudioAttributes.Builder().setContentType(audioConfig.a).setFlags(audioConfig.b).setUsage(audioConfig.c);
        int i = Versions.a;
        if (i >= 29) {
            com.pichillilorenzo.flutter_inappwebview_android.webview.in_app_webview.a_2.n(flags);
        }
        if (i >= 32) {
            AudioBuilderHelper.d(flags);
        }
        this.target = flags.build();
    }

    public TypedDelegate(AndroidComposeView container) {
        this.type = 0;
        this.target = container;
        // A RunnableTask for this instance, with code 17, is passed to q0_2.p once the container
        // is stored.
        q0_2.p(new RunnableTask(this, 17));
    }
}
