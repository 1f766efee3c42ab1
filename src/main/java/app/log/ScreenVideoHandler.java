/*
 * Assembles and holds one instance each of a graph of collaborating objects: a few are built in
 * the constructor, the rest on first request by a getter that stores the object in a field so
 * later calls reuse it. Getters call one another to meet constructor needs, so asking for the
 * screenshot manager, recorder controller or either overlay manager can also build the clock,
 * request factory, permissions and device info. Shared pieces such as mainExecutor and
 * recorderProvider are made by whichever getter reaches them first. The constructor registers the
 * handler with Companion, where getInstance looks it up.
 */
package app.log;

import android.app.Application;
import android.os.Build;
import android.util.TypedValue;
import action.RecordingController;
import app.bridge.ActionDispatcher;
import app.datastore.InternalApi;
import config.ConfigHolder;
import context.AppContext;
import cursor.CursorHandler;
import dispatch.DispatcherProvider;
import flags.AppFlags;
import gesture.GestureRecorder;
import handler.ScopeHandle;
import init.LazyInitializer;
import interaction.Interaction;
import metrics.Metrics;
import occlusion.OcclusionManager;
import overlay.OverlayManager;
import proto.ProtoWrapper;
import queue.EventQueue;
import recorder.RecorderListener;
import request.RequestState;
import runtime.Lazy;
import scheduler.DispatcherHandle;
import scope.ScopeProvider;
import screenshot.AppRoot;
import settings.SettingsStore;

public final class ScreenVideoHandler {

    public static ScreenVideoHandler instance;
    /**
     * Supplies the metrics and occlusion manager handed to the capture controller and the
     * ClickSession.
     */
    public final AppRoot screenshotModule;
    /**
     * Its listener is given to the session tracker built in getRecorderController.
     */
    public final RecordingController screenActionModule;
    /**
     * Created eagerly and passed to the RequestFactory; it is a different object from the lazily
     * built gestureRecorder.
     */
    public final GestureRecorder touchRecorder;
    /**
     * Created eagerly and shared with the RequestFactory.
     */
    public final EventQueue eventQueue;
    /**
     * Its value is computed on the first getDeviceInfo call, not in the constructor.
     */
    public final Lazy deviceInfoLazy;
    /**
     * Picked by API level in the constructor and also paired with the event recorder in the
     * EventStore of getScreenshotManager.
     */
    public final CursorHandler storage;
    /**
     * Its value is read and cast to LogFile by getPreferences.
     */
    public final Lazy preferencesLazy = androidx.datastore.preferences.protobuf.q0_2.q(LazySuppliers.LOG_FILE);
    public final Lazy configLazy = androidx.datastore.preferences.protobuf.q0_2.q(LazySuppliers.CONFIG);
    /**
     * The fields from here down start null and are filled on first use by the getters below, then
     * reused.
     */
    public RequestFactory requestFactory;
    public SettingsStore settings;
    public GestureRecorder gestureRecorder;
    public GestureRecorder eventRecorder;
    public CursorHandler captureController;
    public Interaction sessionTracker;
    public AppFlags appFlags;
    public ActionDispatcher frameSource;
    public ActionDispatcher clockSource;
    /**
     * Wraps the recorder controller; built by getScreenshotManager or getOverlayManager, whichever
     * reaches it first.
     */
    public InternalApi recorderProvider;
    /**
     * Built from getClock() by getScreenshotManager, getRecorderController or getOverlayManager
     * when still null, so all three share one executor.
     */
    public ActionDispatcher mainExecutor;
    public Clock clock;
    public VideoPauseController viewTracker;
    public ClickSession recorderController;
    public RageTracker rageClickDetector;
    public ProxyHolder cacheStore;
    public ConfigHolder sensorBridge;
    public EncoderConfig screenshotManager;
    /**
     * Filled by getSessionRecorder, while overlayHost is filled by getOverlayManager; they are two
     * separate instances with different dependencies.
     */
    public OverlayManager overlayManager;
    public OverlayManager overlayHost;
    public InternalApi permissions;
    public InternalApi internalApi;
    public InternalApi auxiliaryApi;
    public RecorderListener recorderListener;
    public ProxyHolder fileCache;
    public ActionDispatcher captureSource;
    public com.google.android.gms.internal.measurement.K1_2 measurementClient;
    /**
     * Created in getRequestFactory with an empty appGuid.
     */
    public RequestState requestState;
    public FeatureFlags featureFlags;

    /**
     * Registers itself with Companion before the remaining final fields are assigned, so code
     * reached from register must not read them yet.
     */
    public ScreenVideoHandler(AppRoot module, RecordingController screenActionModule) {
        this.screenshotModule = module;
        this.screenActionModule = screenActionModule;
        Companion.register(this);
        this.touchRecorder = new GestureRecorder();
        this.eventQueue = new EventQueue(25);
        this.deviceInfoLazy = androidx.datastore.preferences.protobuf.q0_2.q(new LazyInitializer(this, 14));
        // API 33 and above get an EventQueue-based backend, older releases a GestureRecorder;
        // either becomes the StorageBackend inside storage.
        StorageBackend backend = Build.VERSION.SDK_INT >= 33 ? new EventQueue(26) : new GestureRecorder();
        this.storage = new CursorHandler(backend);
    }

    /**
     * Delegates to Companion, where each constructed handler registers itself.
     */
    public static final ScreenVideoHandler getInstance() {
        return Companion.current();
    }

    /**
     * Used by getSessionRecorder and its recorder listener; touch input in RequestFactory goes
     * through touchRecorder instead.
     */
    public final GestureRecorder getGestureRecorder() {
        if (this.gestureRecorder == null) {
            this.gestureRecorder = new GestureRecorder();
        }
        GestureRecorder recorder = this.gestureRecorder;
        return recorder;
    }

    /**
     * The first call builds a store whose launch metrics are all zero with an empty start type,
     * already marked initialized.
     */
    public final SettingsStore getSettings() {
        Object initialized = this.settings;
        if (initialized == null) {
            SettingsStore settingsStore = new SettingsStore();
            AppLaunchMetrics launchMetrics = new AppLaunchMetrics();
            launchMetrics.timeToStart = 0L;
            launchMetrics.timeToInitialDisplay = 0L;
            launchMetrics.timeToInteractive = 0L;
            launchMetrics.startType = "";
            settingsStore.launchMetrics = launchMetrics;
            settingsStore.initialized = true;
            this.settings = settingsStore;
            initialized = settingsStore;
        }
        return (SettingsStore) initialized;
    }

    public final LogFile getPreferences() {
        return (LogFile) this.preferencesLazy.getValue();
    }

    public final GestureRecorder getEventRecorder() {
        if (this.eventRecorder == null) {
            this.eventRecorder = new GestureRecorder();
        }
        return this.eventRecorder;
    }

    /**
     * Reuses captureSource if present, otherwise builds it from the screenshot module metrics;
     * both source and controller are then kept.
     */
    public final CursorHandler getCaptureController() {
        CursorHandler value = this.captureController;
        if (value == null) {
            ActionDispatcher source = this.captureSource;
            if (source == null) {
                Metrics metrics = this.screenshotModule.metrics;
                source = new ActionDispatcher(metrics, 24);
                this.captureSource = source;
            }
            Metrics metrics2 = this.screenshotModule.metrics;
            value = new CursorHandler(28, source, metrics2, false);
            this.captureController = value;
        }
        return value;
    }

    /**
     * On first build combines the eager touchRecorder and eventQueue with the request state and a
     * ProtoWrapper around a fresh RequestModel.
     */
    public final RequestFactory getRequestFactory() {
        Object value = this.requestFactory;
        if (value == null) {
            if (this.requestState == null) {
                // Creates the cached permissions instance if it is still absent.
                getPermissions();
                RequestState requestState = new RequestState();
                requestState.appGuid = "";
                this.requestState = requestState;
            }
            RequestState state = this.requestState;
            RequestModel model = new RequestModel();
            ProtoWrapper serializer = new ProtoWrapper(model);
            RequestFactory requestFactory = new RequestFactory(this.touchRecorder, this.eventQueue, state, serializer);
            this.requestFactory = requestFactory;
            value = requestFactory;
        }
        return (RequestFactory) value;
    }

    /**
     * The first call builds much of the graph: reaching getRecorderController through
     * recorderProvider in turn calls getClock, getRequestFactory and getDeviceInfo.
     */
    public final EncoderConfig getScreenshotManager() {
        EncoderConfig value = this.screenshotManager;
        if (value == null) {
            // The EventStore pairs the lazily built event recorder with the eager storage.
            EventStore eventStore = new EventStore(getEventRecorder(), this.storage);
            Clock screenPixelTracker = getClock();
            InternalApi permissions = getPermissions();
            RequestFactory requestFactory = getRequestFactory();
            // Building the provider here means the recorder controller exists before the
            // screenshot manager does.
            InternalApi provider = this.recorderProvider;
            if (provider == null) {
                provider = new InternalApi(getRecorderController());
                this.recorderProvider = provider;
            }
            ActionDispatcher mainExecutor = this.mainExecutor;
            if (mainExecutor == null) {
                Clock screenPixelTracker2 = getClock();
                mainExecutor = new ActionDispatcher(screenPixelTracker2, 20);
                this.mainExecutor = mainExecutor;
            }
            value = new EncoderConfig(eventStore, screenPixelTracker, permissions, requestFactory, provider, mainExecutor, getDeviceInfo());
            this.screenshotManager = value;
        }
        return value;
    }

    /**
     * One tracker is shared by both overlay managers, the file cache and the recorder listener.
     */
    public final VideoPauseController getViewTracker() {
        if (this.viewTracker == null) {
            this.viewTracker = new VideoPauseController();
        }
        return this.viewTracker;
    }

    /**
     * Flags start disabled when first created.
     */
    public final AppFlags getFlags() {
        Object obj = this.appFlags;
        if (obj == null) {
            AppFlags appFlags = new AppFlags();
            appFlags.enabled = false;
            this.appFlags = appFlags;
            obj = appFlags;
        }
        return (AppFlags) obj;
    }

    /**
     * Built once; every dependency comes from a cached getter or field, except uiExecutor, which
     * is new on this single build.
     */
    public final ClickSession getRecorderController() {
        if (this.recorderController == null) {
            Clock screenPixelTracker = getClock();
            RequestFactory screenshotQueue = getRequestFactory();
            OcclusionManager occlusionManager = this.screenshotModule.occlusionManager;
            CursorHandler uiExecutor = new CursorHandler(29);
            RageTracker rageClickDetector = this.rageClickDetector;
            if (rageClickDetector == null) {
                // Reads three values from RecorderDefaults.rageClickConfig: a duplicate count, a
                // gap in milliseconds turned into seconds, and a distance; for example a gap of
                // 800 gives 0.8f.
                int[] thresholds = RecorderDefaults.rageClickConfig;
                int maxDuplicates = thresholds[0];
                int gapStart = thresholds[1];
                float interruptThresholdSeconds = ((float) gapStart) / 1000;
                // distance is given in millimetres and converted to pixels
                int minimumGestureDurationMs = (int) TypedValue.applyDimension(5, thresholds[2], AppContext.getContext().getResources().getDisplayMetrics());
                Logger.tag("rageClickDetector");
                rageClickDetector = new RageTracker(interruptThresholdSeconds, maxDuplicates, minimumGestureDurationMs);
                this.rageClickDetector = rageClickDetector;
            }
            GestureDetectorHandler gestureDetectorHandler = getDeviceInfo();
            Interaction sessionTracker = this.sessionTracker;
            if (sessionTracker == null) {
                // The tracker is keyed by OverlayManager.sessionKey and reports to the screen
                // action module's listener.
                String sessionKey = OverlayManager.sessionKey;
                sessionTracker = new Interaction(sessionKey, this.screenActionModule.getListener());
                this.sessionTracker = sessionTracker;
            }
            // By this point the clock and request factory are already cached from the calls above,
            // so only getFlags may create something new.
            ProxyHolder cacheStore = this.cacheStore;
            if (cacheStore == null) {
                cacheStore = new ProxyHolder(getClock(), getFlags(), getRequestFactory());
                this.cacheStore = cacheStore;
            }
            ActionDispatcher mainExecutor = this.mainExecutor;
            if (mainExecutor == null) {
                Clock executor = getClock();
                mainExecutor = new ActionDispatcher(executor, 20);
                this.mainExecutor = mainExecutor;
            }
            DispatcherHandle ioDispatcher = DispatcherProvider.IO;
            ScopeHandle mainScope = ScopeProvider.Dispatchers;
            Metrics metrics = this.screenshotModule.metrics;
            this.recorderController = new ClickSession(screenPixelTracker, screenshotQueue, occlusionManager, metrics, uiExecutor, rageClickDetector, gestureDetectorHandler, sessionTracker, cacheStore, mainExecutor, ioDispatcher, mainScope);
        }
        return this.recorderController;
    }

    /**
     * Every component that needs a clock gets this single instance.
     */
    public final Clock getClock() {
        Object obj = this.clock;
        if (obj == null) {
            obj = new Clock();
            this.clock = (Clock) obj;
        }
        return (Clock) obj;
    }

    /**
     * getFileCache builds the screenshot manager, which also creates recorderProvider and
     * mainExecutor when absent; the checks below cover the case where they are still null.
     */
    public final OverlayManager getOverlayManager() {
        if (this.overlayHost == null) {
            VideoPauseController videoPauseController = getViewTracker();
            Application application = AppContext.getApplication();
            ProxyHolder proxyHolder = getFileCache();
            InternalApi internalApi = getPermissions();
            InternalApi provider = this.recorderProvider;
            if (provider == null) {
                provider = new InternalApi(getRecorderController());
                this.recorderProvider = provider;
            }
            Clock clock = getClock();
            ActionDispatcher mainExecutor = this.mainExecutor;
            if (mainExecutor == null) {
                Clock executor = getClock();
                mainExecutor = new ActionDispatcher(executor, 20);
                this.mainExecutor = mainExecutor;
            }
            this.overlayHost = new OverlayManager(videoPauseController, application, proxyHolder, internalApi, provider, clock, mainExecutor);
        }
        return this.overlayHost;
    }

    /**
     * Builds the second overlay manager from the shared view tracker, a recorder listener, the
     * lazily built gesture and event recorders and the request factory.
     */
    public final OverlayManager getSessionRecorder() {
        if (this.overlayManager == null) {
            VideoPauseController videoPauseController = getViewTracker();
            Application application = AppContext.getApplication();
            InternalApi internalApi = getPermissions();
            RecorderListener recorderListener = this.recorderListener;
            if (recorderListener == null) {
                recorderListener = new RecorderListener(2, getViewTracker(), getGestureRecorder(), getRequestFactory(), false);
                this.recorderListener = recorderListener;
            }
            GestureRecorder touchRecorder = getGestureRecorder();
            RequestFactory requestFactory = getRequestFactory();
            GestureRecorder eventRecorder = getEventRecorder();
            this.overlayManager = new OverlayManager(videoPauseController, application, internalApi, recorderListener, touchRecorder, requestFactory, eventRecorder);
        }
        return this.overlayManager;
    }

    /**
     * Requesting the file cache forces construction of the screenshot manager and everything it
     * depends on.
     */
    public final ProxyHolder getFileCache() {
        if (this.fileCache == null) {
            VideoPauseController videoPauseController = getViewTracker();
            EncoderConfig encoderConfig = getScreenshotManager();
            this.fileCache = new ProxyHolder(videoPauseController, encoderConfig, 2);
        }
        return this.fileCache;
    }

    /**
     * Built with no arguments, unlike recorderProvider, which wraps the recorder controller.
     */
    public final InternalApi getPermissions() {
        if (this.permissions == null) {
            this.permissions = new InternalApi();
        }
        return this.permissions;
    }

    /**
     * The cast requires the lazy initializer to yield a GestureDetectorHandler; any other type
     * throws ClassCastException here.
     */
    public final GestureDetectorHandler getDeviceInfo() {
        return (GestureDetectorHandler) this.deviceInfoLazy.getValue();
    }
}
