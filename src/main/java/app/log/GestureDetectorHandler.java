/*
 * Turns Android gesture-detector callbacks into GestureEvent records with numeric type codes,
 * files them under screen timeline targets, and feeds taps into rage-click tracking. Each callback
 * calls recordTouch. It drops gestures on screens whose redaction blocks them, or while paused. It
 * buffers scroll samples (type 12) in pendingGestures until a fling, another gesture or the next
 * onDown closes the scroll as a type 11 event. processGesture filters events and picks a target,
 * and dispatchGesture stores the event, updates the RageTracker, resolves the touched view and
 * passes it to Dispatcher. StateHolder.instance, AppRoot.instance and RecordingController.instance
 * are shared and created lazily wherever they are first needed.
 */
package app.log;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;

import app.callback.Callback;
import app.collections.CollectionUtils2;
import app.context.AppContext;
import app.cursor.CursorHandler;
import app.gesture.GestureEvent;
import app.gesture.OccludedArea;
import app.gesture.TouchInfo;
import app.gesture.ViewCandidate;
import app.gesture.ViewRecord;
import app.gesture.ViewRegion;
import app.group.GestureGroup;
import app.host.ViewHost;
import app.inspect.ViewInspector;
import app.interaction.Dispatcher;
import app.interaction.Interaction;
import app.iter.IteratorHelper;
import app.occlusion.OcclusionChecker;
import app.platform.SdkState;
import app.recording.RecordingController;
import app.redaction.Redaction;
import app.root.AppRoot;
import app.sessionutil.SessionHelper;
import app.store.GestureStore;
import app.tasks.TaskRunnable;

public final class GestureDetectorHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener
        implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    /**
     * Holds the current run of nearby taps; dispatchGesture extends or reports it, and
     * flushRageGestures reports and resets it.
     */
    public final RageTracker rageTracker;
    public final ViewHost viewHost;
    public final CursorHandler viewFinder;
    /**
     * Ordered scroll samples; onScroll adds event1 when the list is empty, so element 0 is the
     * scroll's start point. Each time a scroll is closed, the field gets a new list rather than
     * being cleared, because the old list has just been attached as an event's history and
     * clearing it would empty that history.
     */
    public ArrayList<GestureEvent> pendingGestures = new ArrayList<>();

    public GestureDetectorHandler(ViewHost viewHost, CursorHandler viewFinder, RageTracker rageTracker) {
        this.viewHost = viewHost;
        this.viewFinder = viewFinder;
        // Reads indices 0 to 2 of Config.rageThresholds, so that array needs at least three
        // entries or construction fails.
        int rageDelay = Config.rageThresholds[0];
        int rageDistance = Config.rageThresholds[1];
        int rageTolerance = Config.rageThresholds[2];
        // Unit 5 is TypedValue.COMPLEX_UNIT_MM, so the tolerance is converted from millimetres to
        // pixels for this display.
        float physicalTolerance = TypedValue.applyDimension(5, rageTolerance, AppContext.context().getResources().getDisplayMetrics());
        this.rageTracker = rageTracker;
    }

    // Lazily creates the shared root instance
    private static AppRoot appRoot() {
        if (AppRoot.instance == null) {
            AppRoot.instance = new AppRoot();
        }
        return AppRoot.instance;
    }

    // Lazily creates the shared recording controller
    private static RecordingController recordingController() {
        if (RecordingController.instance == null) {
            RecordingController.instance = new RecordingController(4);
        }
        return RecordingController.instance;
    }

    /**
     * Maps the display rotation to a code from 0 to 3 that accounts for the device's natural
     * orientation, or returns -1.
     */
    public static int getDisplayOrientation() {
        int rotation = ((WindowManager) AppContext.context().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        Context context = AppContext.context();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = context.getResources().getConfiguration();
        int actualRotation = windowManager.getDefaultDisplay().getRotation();

        int orientation = configuration.orientation;
        // The device counts as naturally portrait unless rotation and orientation disagree
        boolean portrait;
        // Configuration orientation 2 is landscape and 1 is portrait; landscape at rotation 0 or
        // 180, or portrait at 90 or 270, marks a device whose natural orientation is landscape.
        if ((actualRotation == 0 || actualRotation == 2) && orientation == 2) {
            portrait = false;
        } else if ((actualRotation == 1 || actualRotation == 3) && orientation == 1) {
            portrait = false;
        } else {
            portrait = true;
        }
        // Traced codes: a naturally portrait device maps 90→0, 180→3, 270→2, 0→1, and a naturally
        // landscape one maps 0→0, 90→3, 180→2, 270→1. A phone turned to ROTATION_90 and a
        // landscape tablet at ROTATION_0 both give 0, so the code follows the screen's aspect, not
        // the raw rotation.
        if (portrait) {
            switch (rotation) {
                case Surface.ROTATION_90: {
                    return 0;
                }
                case Surface.ROTATION_180: {
                    return 3;
                }
                case Surface.ROTATION_270: {
                    return 2;
                }
                case Surface.ROTATION_0: {
                    return 1;
                }
            }
        } else if (rotation == Surface.ROTATION_90) {
            return 3;
        } else {if (rotation == Surface.ROTATION_180) {
            return 2;
        } else {if (rotation == Surface.ROTATION_270) {
            return 1;
        } else {if (rotation == Surface.ROTATION_0) {
            return 0;
        }}}}

        // Reached only when the rotation is none of Surface's four values.
        return -1;
    }

    /**
     * The y difference is flipped so that up on screen is positive, and the result is an angle in
     * [0, 360). Ranges: 45–135 (up) gives 1, 225–315 (down) gives 2, 315–45 (right) gives 4, and
     * anything else (left) gives 3. Example: start (0,100), end (0,0): atan2(100,0) = π/2, so
     * (π/2+π)·180/π = 270, plus 180 is 450, mod 360 is 90, which returns 1.
     */
    public static int getSwipeDirection(float startX, float startY, float endX, float endY) {
        double degrees = ((Math.atan2(startY - endY, endX - startX) + Math.PI) * 180.0d / Math.PI + 180.0d) % 360.0d;
        return (degrees >= 45.0d && degrees < 135.0d) ? 1
                : ((degrees >= 0.0d && degrees < 45.0d) || (degrees >= 315.0d && degrees < 360.0d)) ? 4
                : (degrees >= 225.0d && degrees < 315.0d) ? 2 : 3;
    }

    // Record a gesture/touch event
    public final void recordTouch(float xF, float yF, int type) {
        // Any exception in this method is caught below, and the gesture is then dropped without
        // reaching a timeline target.
        try {
            // StateHolder is created on demand; each read of StateHolder.instance in this class
            // repeats this guard.
            if (StateHolder.instance == null) {
                StateHolder.instance = new StateHolder(appRoot(), recordingController());
            }
            String screenName = (String) StateHolder.instance.currentScreen().value;

            Redaction redaction = appRoot().redactionRules.ruleFor(screenName);
            // Checks the screen that is current when the touch is recorded; dispatchGesture checks
            // again against the target's screen.
            if (redaction != null && redaction.blocksGestures()) {
                return;
            }
            if (FlagHolder.paused) {
                return;
            }

            // eventTime is relative to Settings.sessionStart, and processGesture compares it with
            // target start times.
            float eventTime = AppContext.secondsSince(Settings.sessionStart);
            // Convert float coordinates to int for creating GestureEvent
            int xInt = (int) xF;
            int yInt = (int) yF;
            long timestamp = System.currentTimeMillis();

            // Create GestureEvent with type and coordinates
            GestureEvent gestureEvent = new GestureEvent(type, eventTime, xInt, yInt, xInt, yInt, timestamp);
            gestureEvent.offsetBy(appRoot().metrics.verticalOffset);

            // Get window and calculate offset
            Activity activity = (Activity) AppContext.currentActivity();
            Window window = activity.getWindow();
            int[] windowLocation = new int[2];

            if (window != null) {
                View rootView = window.getDecorView();
                rootView.getLocationOnScreen(windowLocation);
            }

            gestureEvent.orientation = getDisplayOrientation();

            // Handle SCROLL gesture type
            if (gestureEvent.type == 12) {
                // Scroll samples are only buffered here; nothing reaches a target until the scroll
                // is closed.
                pendingGestures.add(gestureEvent);
            } else {
                boolean shouldProcessAllGestures = false;
                // Types 2 to 5 are the fling codes produced by onFling, so this branch handles a
                // fling that ends a buffered scroll.
                if (!pendingGestures.isEmpty() && (gestureEvent.type == 2 || gestureEvent.type == 3 || gestureEvent.type == 4 || gestureEvent.type == 5)) {
                    shouldProcessAllGestures = true;
                }
                if (shouldProcessAllGestures) {
                    // First, process the SCROLL gesture at the beginning of scroll event
                    GestureEvent scrollStart = pendingGestures.get(0).copy();
                    scrollStart.history = pendingGestures;
                    scrollStart.finishSequence();
                    scrollStart.type = 11;
                    processGesture(scrollStart);

                    // Then, process the final gesture at the end of scroll event
                    GestureEvent scrollEnd = pendingGestures.get(pendingGestures.size() - 1).copy();
                    // The incoming fling is represented only by this retyped copy of the last
                    // sample; the check before the final processGesture keeps gestureEvent itself
                    // from being processed as well.
                    scrollEnd.type = gestureEvent.type; // Change type to final gesture (e.g., SWIPE)
                    // The start point is copied from scrollStart, so the fling spans the whole
                    // drag instead of only its last sample.
                    scrollEnd.startX = scrollStart.x;
                    scrollEnd.startY = scrollStart.y;
                    processGesture(scrollEnd);

                    // Reset pending gestures
                    pendingGestures = new ArrayList<>();
                } else if (!pendingGestures.isEmpty()) {
                    // A non-fling gesture, such as a tap or a long press, that arrives with
                    // samples buffered first closes the scroll as a type 11 event; the gesture
                    // itself is then processed below.
                    GestureEvent scrollStart = pendingGestures.get(0).copy();
                    GestureEvent scrollEnd = pendingGestures.get(pendingGestures.size() - 1).copy();
                    try {
                        int direction = getSwipeDirection(scrollStart.x, scrollStart.y, scrollEnd.x, scrollEnd.y);
                        if (direction == 2) {
                            scrollStart.type = 3;
                        } else if (direction == 1) {
                            scrollStart.type = 2;
                        }else if (direction == 4) {
                            scrollStart.type = 5;
                        }else if (direction == 3) {
                            scrollStart.type = 4;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    GestureEvent scrollGesture = pendingGestures.get(0).copy();
                    scrollGesture.type = 11;
                    scrollGesture.history = pendingGestures;
                    scrollGesture.finishSequence();
                    processGesture(scrollGesture);
                    pendingGestures = new ArrayList<>();
                }
                // Process current gesture
                if(!shouldProcessAllGestures) {
                    processGesture(gestureEvent);
                }
            }
        } catch (Exception e) {
            // The failure is not rethrown, so the caller's callback continues normally.
            TaggedLogger.forTag("K1");
        }
    }

    // Filter a gesture and pass it on to the screen target it belongs to
    public final void processGesture(GestureEvent gestureEvent){
       if(StateHolder.instance == null){
           StateHolder.instance = new StateHolder(appRoot(), recordingController());
       }
        // Elapsed time of the screen timeline
        float elapsed = StateHolder.instance.timeline().elapsed;

        // Skip gestures while the timeline is negative, unless the type is 10
        if (elapsed < 0.0f && Config.filterEarlyGestures && gestureEvent.type != 10) {
            return;
        }

        if (StateHolder.instance == null){
            StateHolder.instance = new StateHolder(appRoot(), recordingController());
        }
        gestureEvent.screenName = (String) StateHolder.instance.currentScreen().value;

        // Type 10 bypasses both this recorded-view check and the move to the previous target
        // below.
        if (gestureEvent.type != 10) {
            // The start point is tested, not x and y, so a swipe that begins inside a recorded
            // view is dropped even if it ends outside it.
            int x = gestureEvent.startX;
            int y = gestureEvent.startY;
            boolean excludeScreen = false;

            // Skip the gesture if it falls within a view recorded for the same screen
            for (ViewRecord viewRecord : (ArrayList<ViewRecord>) appRoot().metrics.occludedViews) {
                // Records whose view has been collected or that are disabled are ignored. The
                // bounds include every edge: a view at (0,100) sized 200×50 covers x 0–200 and y
                // 100–150, so a touch at (200,150) is excluded.
                if (viewRecord.viewRef.get() != null && viewRecord.enabled) {
                    View currentView = (View) viewRecord.viewRef.get();
                    int[] location = new int[2];
                    currentView.getLocationOnScreen(location);
                    int viewPositionX = location[0];
                    int viewPositionY = location[1];
                    int viewLeft = viewPositionX;
                    int viewTop = viewPositionY;
                    int viewRight = viewLeft + currentView.getWidth();
                    int viewBottom = viewTop + currentView.getHeight();

                    // If touch point is within this view's bounds
                    if (x >= viewLeft && x <= viewRight && y >= viewTop && y <= viewBottom &&
                            Objects.equals(gestureEvent.screenName, viewRecord.screenName)) {
                        excludeScreen = true;
                        break;
                    }
                }
            }

            if(excludeScreen){
                return;
            }
        }

        if (StateHolder.instance == null){
            StateHolder.instance = new StateHolder(appRoot(), recordingController());
        }
        ArrayList<GestureTarget> targets = (ArrayList<GestureTarget>) StateHolder.instance.timeline().targets;
        GestureTarget latestTarget = (GestureTarget) IteratorHelper.fromEnd(1, targets);
        float timeDifference = gestureEvent.time - latestTarget.startTime;
        AppRoot root = appRoot();

        // Example: the latest target started at 12.0 and the gesture came at 12.4; the difference
        // 0.4 is below 1, so the gesture is re-timed to 12.0 and given to the target before it. A
        // gesture earlier than startTime gives a negative difference and takes this path too. When
        // the latest target is the first one, index is -1 and the gesture is dropped.
        if (timeDifference < 1 && gestureEvent.type != 10) {
            int index = targets.indexOf(latestTarget) - 1;
            if (index >= 0) {
                // Move the gesture to the start of the latest target
                gestureEvent.time = gestureEvent.time - timeDifference < 0 ? 0.0f : gestureEvent.time - timeDifference;
                gestureEvent.x = gestureEvent.x;
                // The vertical offset was already added in recordTouch, so it is not added again.
                gestureEvent.y = gestureEvent.y;

                // Get the previous valid target
                if (StateHolder.instance == null){
                    StateHolder.instance = new StateHolder(appRoot(), recordingController());
                }
                GestureTarget previousTarget = (GestureTarget) ((ArrayList) StateHolder.instance.timeline().targets).get(index);
                dispatchGesture(gestureEvent, previousTarget);
            }
        } else {
            // Normal processing for current screen
            dispatchGesture(gestureEvent, latestTarget);
        }
    }

    // Dispatch gesture to the appropriate target view
    public final void dispatchGesture(GestureEvent gestureEvent, GestureTarget target) {
        // Check if screen should be processed based on redaction rules
        boolean shouldProcess = appRoot().redactionRules.hasRule(target.screenName);
        Redaction redaction = appRoot().redactionRules.ruleFor(target.screenName);

        // The gesture is kept unless a rule exists and its redaction blocks gestures; no rule, a
        // null redaction or a non-blocking one all keep it.
        if (!shouldProcess || redaction == null || !redaction.blocksGestures()) {
            target.gestures.add(gestureEvent);
        }

        // Handle rage click detection
        if (gestureEvent.type == 0 || gestureEvent.type == 1) {
            RageTracker tracker = this.rageTracker;
            if (tracker.rageGestures.isEmpty()) {
                tracker.addGesture(gestureEvent);
            } else {
                GestureEvent lastGesture = (GestureEvent) tracker.rageGestures.get(tracker.rageGestures.size() - 1);
                int dx = gestureEvent.x - lastGesture.x;
                int dy = gestureEvent.y - lastGesture.y;
                // Example: the last tap was at (100,100) and the new one is at (130,140), so dx =
                // 30, dy = 40 and the distance is 50, which is within a maxDistance of 50.
                float distance = (float) Math.sqrt(dy * dy + dx * dx);
                float interval = gestureEvent.time - lastGesture.time;
                int lastType = lastGesture.type;
                float maxInterval = tracker.maxInterval;
                int maxDistance = tracker.maxDistance;
                // Double taps get twice the distance and time allowance
                if (lastType == 0 && distance <= maxDistance && interval <= maxInterval
                        || lastType == 1 && distance <= maxDistance * 2 && interval <= maxInterval * 2) {
                    tracker.addGesture(gestureEvent);
                } else {
                    // A broken run is reported only if it reached minRageCount and a listener is
                    // set; the current tap then starts a new run.
                    if (tracker.gestureCount >= tracker.minRageCount) {
                        if (tracker.listener != null) {
                            tracker.listener.handleRageClicks(tracker.rageGestures);
                        }
                    }
                    tracker.rageGestures = new ArrayList<>();
                    tracker.gestureCount = 0;
                    tracker.addGesture(gestureEvent);
                }
            }
        }

        ArrayList<ViewRegion> viewRegions = Interaction.topViews;
        // View resolution runs only when the screen has no redaction, either because there is no
        // rule or because ruleFor returned null.
        if (!shouldProcess || redaction == null) {
            Callback callback = new Callback(this, gestureEvent, target, 13);

            // Add delay for Flutter framework
            if (SdkState.lastSessionId.equals("flutter")) {
                new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(callback, 11), 200L);
            } else {
                if (StateHolder.instance == null){
                    StateHolder.instance = new StateHolder(appRoot(), recordingController());
                }
                String screenName = (String) StateHolder.instance.currentScreen().value;
                Activity activity = (Activity) AppContext.currentActivity();

                if (StateHolder.instance == null){
                    StateHolder.instance = new StateHolder(appRoot(), recordingController());
                }
                SessionHelper settings = StateHolder.instance.settings().sessionHelper;

                ArrayList<ViewCandidate> candidates = this.viewFinder.findCandidates(activity, settings, Config.candidateMode);

                // Selects the last candidate (index 2 of 3), or index 0 when the list is empty.
                int selectedIndex = Math.max(candidates.size() - 1, 0);
                if (!viewRegions.isEmpty()) {
                    ViewRegion topRegion = null;
                    // The first region reporting a hit wins, so the order of Interaction.topViews
                    // sets priority.
                    for (ViewRegion candidateRegion : viewRegions) {
                        if (candidateRegion.isHit()) {
                            topRegion = candidateRegion;
                            break;
                        }
                    }
                    if (topRegion == null) {
                        topRegion = (ViewRegion) CollectionUtils2.elementOrNull(viewRegions);
                    }

                    if (topRegion != null) {
                        View actualTopView = (View) topRegion.viewRef.get();
                        boolean findRNView = false;
                        if (actualTopView instanceof ViewGroup) {
                            ViewGroup parent = (ViewGroup) actualTopView;
                            if (parent.getChildCount() > 0) {
                                View childView = parent.getChildAt(0);
                                String childClassName = childView.getClass().getName();
                                if (childClassName.contains("com.facebook.react.views.traceupdateoverlay.TraceUpdateOverlay")) {
                                    findRNView = true;
                                }
                            }
                        }
                        // React Native's trace overlay is skipped in favour of the next region
                        if (findRNView) {
                            // When React Native's overlay sits at the top, the second region in
                            // list order is used, whatever its hit state.
                            topRegion = viewRegions.get(1);
                        }
                        final AppRoot instance = appRoot();
                        final AppRoot occlusionRoot = appRoot();
                        final GestureGroup occObject = occlusionRoot.occlusionGroup();
                        AppContext.secondsSince(Settings.sessionStart);
                        // Check for occluded views and inspect view at touch point
                        final ArrayList<ViewRecord> occludedViews = instance.metrics.occludedViews;
                        final Iterable<?> occludeComposableList = Collections.unmodifiableList(occObject.items);
                        OcclusionChecker occlusionChecker = recordingController().occlusionChecker();
                        if (occlusionChecker != null) {
                            // The checker receives the current occluded-view records before it is
                            // queried below.
                            occlusionChecker.occludedViews = occludedViews;
                        }
                        if (topRegion.viewRef.get() != null) {
                            ArrayList<Object> collectedViews = new ArrayList<>();
                            Iterator<?> composableIterator = occludeComposableList.iterator();
                            if (composableIterator.hasNext()) {
                                throw IteratorHelper.unexpectedElement(composableIterator);
                            }
                            Iterator<Object> collectedIterator = collectedViews.iterator();
                            if (collectedIterator.hasNext()) {
                                throw IteratorHelper.unexpectedElement(collectedIterator);
                            }
                            View touchedView = (View) topRegion.viewRef.get();
                            Boolean occluded;
                            if (touchedView != null) {
                                OcclusionChecker checker = recordingController().occlusionChecker();
                                if (checker != null) {
                                    occluded = checker.isOccluded(touchedView);
                                } else {
                                    occluded = null;
                                }
                            } else {
                                occluded = null;
                            }
                            // Without an occlusion checker the view counts as not occluded.
                            boolean isOccluded = occluded != null && occluded;
                            View view = (View) topRegion.viewRef.get();
                            TouchInfo touchInfo = null;
                            try {
                                String name = view.getClass().getName();
                                JSONArray array = ViewInspector.describeClass(view.getClass());
                                int id = view.getId();
                                String resourceName = "";
                                try {
                                    // getResourceName throws for views without a resource id; the
                                    // catch leaves the name empty.
                                    resourceName = view.getResources().getResourceName(view.getId());
                                } catch (Exception e) {}
                                // For an occluded view, the resource and class names are blanked,
                                // the position becomes -1 and no view name or inspector details
                                // are added; the id, bounds, layer and class description are still
                                // included.
                                String shownResourceName = isOccluded ? "" : resourceName;
                                Rect bounds = topRegion.bounds;
                                Integer layer = topRegion.layer;
                                String shownClassName = isOccluded ? "" : name;
                                TouchInfo info = new TouchInfo(id, shownResourceName, bounds, layer, shownClassName, topRegion, array);
                                if (!isOccluded) {
                                    info.setViewName(topRegion.viewName);
                                    info.position = topRegion.position;
                                    ViewInspector.fillDetails(view, info);
                                } else {
                                    info.position = -1;
                                }
                                info.source = "onTouchEvent";
                                touchInfo = info;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            callback.deliver(touchInfo);
                        } else {
                            callback.deliver(null);
                        }
                        // The flag is true only when there is more than one candidate and the last
                        // one's layoutParams type is 2; DispatchCallback tag 0 marks dispatch
                        // after a region was resolved.
                        Dispatcher.dispatch(screenName, candidates.get(selectedIndex), gestureEvent,
                                (((ViewCandidate) IteratorHelper.fromEnd(1, candidates)).layoutParams.type ==
                                2 && candidates.size() > 1), new DispatchCallback(callback, 0));
                    }
                }else {
                    // With no view regions, nothing is delivered to the callback directly, and
                    // dispatch uses tag 1.
                    Dispatcher.dispatch(screenName, candidates.get(selectedIndex), gestureEvent,
                            (((ViewCandidate) IteratorHelper.fromEnd(1, candidates)).layoutParams.type ==
                            2 && candidates.size() > 1), new DispatchCallback(callback, 1));
                }
            }
        }

        // Clean up occluded areas that match gesture coordinates
        if (StateHolder.instance == null){
            StateHolder.instance = new StateHolder(appRoot(), recordingController());
        }
        GestureStore store = StateHolder.instance.controller.activeGestureStore();
        GestureGroup gestureTarget = (GestureGroup) store.target;
        ArrayList<OccludedArea> objectsToRemove = new ArrayList<>();
        for (OccludedArea area : (ArrayList<OccludedArea>) gestureTarget.items) {
            // Coordinates must match exactly as ints, and a match writes the area's name into
            // gestureEvent.touchInfo.
            if (gestureEvent.x == area.x && gestureEvent.y == area.y) {
                gestureEvent.touchInfo.setViewName(area.name);
                objectsToRemove.add(area);
            }
        }
        // Matches are removed after the loop, because removing from an ArrayList during a for-each
        // loop throws ConcurrentModificationException.
        gestureTarget.items.removeAll(objectsToRemove);
    }

    /**
     * Reports the pending run when it is long enough and then empties it; unlike dispatchGesture,
     * no gesture starts the next run.
     */
    public final void flushRageGestures() {
        RageTracker tracker = this.rageTracker;
        if (tracker.gestureCount >= tracker.minRageCount) {
            if (tracker.listener != null) {
                tracker.listener.handleRageClicks(tracker.rageGestures);
            }
        }
        tracker.rageGestures = new ArrayList<>();
        tracker.gestureCount = 0;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        // Raw screen coordinates are used; returning false reports the event as not consumed, as
        // every callback here does.
        recordTouch(event.getRawX(), event.getRawY(), 1);
        return false;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    @Override
    public final boolean onDown(MotionEvent event) {
        if (event != null) {
            // A new touch-down closes any scroll that no fling or other gesture has already
            // closed, emitting it as a type 11 event.
            if (!pendingGestures.isEmpty()) {
                GestureEvent scrollEvent = pendingGestures.get(0).copy();
                scrollEvent.type = 11;
                scrollEvent.history = pendingGestures;
                scrollEvent.finishSequence();
                processGesture(scrollEvent);
                pendingGestures = new ArrayList<>();
            }
        }

        // When enabled, an Interaction is captured on every touch-down.
        if (Config.interactionCapture) {
            int interactionCount = Interaction.count;
            String sessionId = SdkState.lastSessionId;
            new Interaction(sessionId, recordingController().gestureStore()).capture();
        }

        return false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 != null && e2 != null) {
            // Up (1) records type 2, down (2) type 3, left (3) type 4 and right (4) type 5, at
            // e2's position. Vertical flings need |velocityY| > 1 and horizontal ones |velocityX|
            // > 1; otherwise nothing is recorded.
            int direction = getSwipeDirection(e1.getRawX(), e1.getRawY(), e2.getRawX(), e2.getRawY());
            if (direction == 2 && Math.abs(velocityY) > 1) {
                recordTouch(e2.getRawX(), e2.getRawY(), 3);
            } else if (direction == 1 && Math.abs(velocityY) > 1) {
                recordTouch(e2.getRawX(), e2.getRawY(), 2);
            } else if (direction == 4 && Math.abs(velocityX) > 1) {
                recordTouch(e2.getRawX(), e2.getRawY(), 5);
            } else if (direction == 3 && Math.abs(velocityX) > 1) {
                recordTouch(e2.getRawX(), e2.getRawY(), 4);
            }
        }
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent event) {
        if (event != null) {
            // Long presses are recorded as type 6 at the pressed position.
            recordTouch(event.getRawX(), event.getRawY(), 6);
        }
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        // Scaling is not recorded.
        return false;
    }

    @Override
    public final boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        if (event1 != null && event2 != null) {
            if (pendingGestures.isEmpty()) {
                // On the first callback of a scroll, the down point is recorded, so the buffered
                // samples begin where the finger landed.
                recordTouch(event1.getRawX(), event1.getRawY(), 12);
            }
            recordTouch(event2.getRawX(), event2.getRawY(), 12);
        }
        return false;
    }

    @Override
    public final void onShowPress(MotionEvent event) {
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event) {
        if (event != null) {
            // Uses the confirmed single tap, which GestureDetector reports only when no second tap
            // follows, so taps that form a double tap are not also recorded as type 0.
            recordTouch(event.getRawX(), event.getRawY(), 0);
        }
        return false;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent event) {
        // Nothing is recorded here; single taps are taken from onSingleTapConfirmed.
        return false;
    }
}
