/*
 * Packs many unrelated deferred actions into one Runnable: an integer kind selects the action, and
 * two untyped slots, target and argument, are cast to whatever that action expects. Most of the
 * code is kind 10, the measurement startup sequence. It creates and starts the core components,
 * then records the app's identity, loads the event safelist and registers broadcast receivers.
 * After that it resolves stored and default consent, reconciles the stored app id and schedules
 * trigger fetching, in that order on the task runner thread. The other kinds deliver future, task
 * and listener results, drive view animations, time out IPC requests, finish sign-in, cache
 * rendered PDF pages, and reconnect or finish upload work.
 */
package app.analytics;

import connection.LayoutNodeBase;

import views.ViewRegistry;

import errors.IpcException;

import coordinator.SignInTarget;

import common.AccountAccessorProxy;
import common.Checks;
import common.ResolveAccountResult;

import android.app.Application;
import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.google.android.gms.internal.measurement.S3_2;
import com.google.android.gms.internal.measurement.W_2;
import com.google.android.material.behavior.SwipeDismissBehavior;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import support.DelayedRunnable;
import support.ReceiverCallback;

import measurement.AnalyticsFlags;
import measurement.AppConfig;
import measurement.AppIdentity;
import measurement.AppMeasurementImpl;
import measurement.AppRecord;
import measurement.AppUtils;
import measurement.BasePacket;
import measurement.BatchTimer;
import measurement.ConditionalProperty;
import measurement.ConditionalPropertyValue;
import measurement.ConditionalResult;
import measurement.ConsentCallback;
import measurement.ConsentPolicy;
import measurement.ConsentPrefListener;
import measurement.ConsentSettings;
import measurement.ConsentStatus;
import measurement.EventManager;
import measurement.EventProcessor;
import measurement.GoogleAppIdReader;
import measurement.JobHost;
import measurement.JobSchedulerManager;
import measurement.Lifecycle;
import measurement.MeasurementService;
import measurement.PendingPacket;
import measurement.PositionInfo;
import measurement.ScrubbedName;
import measurement.SessionManager;
import measurement.SessionPrefs;
import measurement.TaskRunner;
import measurement.TcfManager;
import measurement.TypefaceHolder;
import measurement.UploadConnection;
import measurement.UploadHolder;
import measurement.UploadManager;
import measurement.UserAttributes;

import app.shared.TypedDelegate;

import startup.UrlPacket;

import logging.LoggerUi;

import completion.CompletionCallback;

/**
 * One action is held as a kind code plus two Object slots. Types are not checked when the task is
 * built. A mismatched target or argument only fails with ClassCastException once run() reaches
 * that kind's cast.
 */
public final class AnalyticsTask implements Runnable {

    // Selects which action run() performs.
    public final int kind;
    /**
     * The object the action works on. Its type depends on kind, for example AppMeasurementImpl for
     * kind 10, BatchTimer for kind 9 and UploadConnection for kind 16.
     */
    public final Object target;
    /**
     * The second input of the action, for example the UrlPacket with start parameters for kind 10
     * or the MeasurementService for kind 9.
     */
    public final Object argument;

    /**
     * General constructor. The three values are stored exactly as given, with none of the null
     * checks the dedicated constructors below apply to target.
     */
    public AnalyticsTask(int kind, Object target, Object argument, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Startup sequence for kind 10. Every component here guards against a second start with "Can't
     * initialize twice" and increments the shared initCount when it finishes. The total is
     * compared against expectedComponents near the end, so a component whose step is skipped shows
     * up as a warning there.
     */
    private final void initialize() {
        AppMeasurementImpl app = (AppMeasurementImpl) target;
        TaskRunner taskRunner = app.taskRunner;
        // The runner must be ready before enforceThread can check that this code is on the
        // runner's own thread. Every later step reads and writes component state without locks.
        AppMeasurementImpl.ensureReady(taskRunner);
        taskRunner.enforceThread();

        AppConfig config = app.config;
        ((AppMeasurementImpl) config.owner).getClass();
        // These four components are created, started and stored on app before anything else. Later
        // steps read app.identity, app.sessionManager and app.uploadManager through app.
        Lifecycle lifecycle = new Lifecycle(app);
        lifecycle.start();
        app.lifecycle = lifecycle;
        UrlPacket startInfo = (UrlPacket) this.argument;
        W_2 startMeta = (W_2) startInfo.initParams;
        // The start time comes from the optional init parameters and falls back to 0 when none
        // were passed. It is handed to AppIdentity together with the version info.
        long startTime = startMeta == null ? 0L : startMeta.x;
        AppIdentity identity = new AppIdentity(app, startInfo.versionInfo, startTime);
        identity.start();
        app.identity = identity;
        SessionManager sessionManager = new SessionManager(app);
        sessionManager.start();
        app.sessionManager = sessionManager;
        UploadManager uploadManager = new UploadManager(app);
        uploadManager.start();
        app.uploadManager = uploadManager;

        AppUtils utils = app.utils;
        // AppUtils keeps its own initialized flag. Running kind 10 twice on the same app throws
        // here before any random id is replaced.
        if (utils.initialized) {
            throw new IllegalStateException("Can't initialize twice");
        }
        utils.enforceThread();

        java.security.SecureRandom random = new SecureRandom();
        long randomId = random.nextLong();
        // A draw of zero leads to one more draw. If that is also zero, the notice is logged and
        // the zero is still stored in randomId.
        if (randomId == 0L) {
            randomId = random.nextLong();
            if (randomId == 0L) {
                PositionInfo randomLog = ((AppMeasurementImpl) utils.owner).logger;
                AppMeasurementImpl.ensureReady(randomLog);
                randomLog.noticeLog.log("Utils falling back to Random for random id");
            }
        }
        utils.randomId.set(randomId);
        AppMeasurementImpl utilsOwner = (AppMeasurementImpl) utils.owner;
        // Each finished component adds one to initCount on its owner. Here the owner is cast from
        // utils.owner, the same app object whose count is compared later.
        utilsOwner.initCount.incrementAndGet();
        utils.initialized = true;

        SessionPrefs prefs = app.sessionPrefs;
        if (prefs.initialized) {
            throw new IllegalStateException("Can't initialize twice");
        }
        // MODE_PRIVATE keeps the measurement preferences file readable only by this app's uid.
        prefs.prefs = ((AppMeasurementImpl) prefs.owner).context.getSharedPreferences("com.google.android.gms.measurement.prefs", Context.MODE_PRIVATE);
        boolean hasBeenOpened = prefs.prefs.getBoolean("has_been_opened", false);
        // The old value is captured before true is written. So hasBeenOpened tells whether the
        // flag already existed before this start, and only a start with no stored flag writes it.
        prefs.hasBeenOpened = hasBeenOpened;
        if (!hasBeenOpened) {
            android.content.SharedPreferences.Editor editor = prefs.prefs.edit();
            editor.putBoolean("has_been_opened", true);
            editor.apply();
        }
        // A negative monitorInterval flag is clamped to 0 before the SessionTimer is built, so the
        // timer never gets a negative delay.
        long delay = Math.max(0L, ((Long) AnalyticsFlags.monitorInterval.get(null)).longValue());
        timing.SessionTimer timeout = new timing.SessionTimer(prefs, delay);
        prefs.timeout = timeout;
        ((AppMeasurementImpl) prefs.owner).initCount.incrementAndGet();
        prefs.initialized = true;

        AppIdentity identityCheck = app.identity;
        // AppIdentity is started above but only fully initialized here. Its fields are filled from
        // the package manager and manifest metadata.
        if (identityCheck.initialized) {
            throw new IllegalStateException("Can't initialize twice");
        }
        AppMeasurementImpl identityOwner = (AppMeasurementImpl) identityCheck.owner;
        PositionInfo logger = identityOwner.logger;
        AppMeasurementImpl.ensureReady(logger);
        Long sdkVersion = identityCheck.sdkVersion;
        Long dynamiteVersion = identityCheck.dynamiteVersion;
        logger.verboseLog.logValues("sdkVersion bundled with app, dynamiteVersion", sdkVersion, dynamiteVersion);

        Context context = identityOwner.context;
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        PositionInfo identityLogger = identityOwner.logger;
        String emptyString = "";
        String installer = "unknown";
        int versionCode;
        String versionName;
        String appName;
        // Without a PackageManager the identity uses fallback values. versionCode becomes
        // Integer.MIN_VALUE, both names become "Unknown", and installer keeps its starting value
        // "unknown".
        if (packageManager == null) {
            AppMeasurementImpl.ensureReady(identityLogger);
            ScrubbedName scrubbed = PositionInfo.scrubId(packageName);
            identityLogger.warnLog.logValue(scrubbed, "PackageManager is null, app identity information might be inaccurate. appId");
            versionCode = Integer.MIN_VALUE;
            versionName = "Unknown";
            appName = "Unknown";
        } else {
            versionName = "Unknown";
            try {
                // If the installer lookup throws IllegalArgumentException, installer keeps
                // "unknown" and only a warning with the scrubbed package name is logged.
                installer = packageManager.getInstallerPackageName(packageName);
            } catch (IllegalArgumentException installErr) {
                AppMeasurementImpl.ensureReady(identityLogger);
                ScrubbedName scrubbed = PositionInfo.scrubId(packageName);
                identityLogger.warnLog.logValue(scrubbed, "Error retrieving app installer package name. appId");
            }
            // A null installer is recorded as "manual_install", and the com.android.vending
            // installer is recorded as the empty string. Any other installer name is kept as
            // returned.
            if (installer == null) {
                installer = "manual_install";
            } else if ("com.android.vending".equals(installer)) {
                installer = "";
            }
            appName = "Unknown";
            try {
                // Flags of 0 request the basic PackageInfo only. The label comes from its
                // applicationInfo, and the version fields come straight from the record.
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                if (packageInfo != null) {
                    CharSequence applicationLabel = packageManager.getApplicationLabel(packageInfo.applicationInfo);
                    // A null or empty label falls back to "Unknown" rather than being stored as an
                    // empty name.
                    if (!TextUtils.isEmpty(applicationLabel)) {
                        appName = applicationLabel.toString();
                    } else {
                        appName = "Unknown";
                    }
                    versionName = packageInfo.versionName;
                    versionCode = packageInfo.versionCode;
                } else {
                    versionCode = Integer.MIN_VALUE;
                    versionName = "Unknown";
                    appName = "Unknown";
                }
            } catch (PackageManager.NameNotFoundException nameErr) {
                // If getPackageInfo throws NameNotFoundException, the label step never ran, so
                // appName is still "Unknown". versionName also keeps "Unknown", and versionCode
                // gets the Integer.MIN_VALUE sentinel.
                AppMeasurementImpl.ensureReady(identityLogger);
                ScrubbedName scrubbed = PositionInfo.scrubId(packageName);
                identityLogger.warnLog.logValues("Error retrieving package info. appId, appName", scrubbed, appName);
                versionCode = Integer.MIN_VALUE;
            }
        }
        identityCheck.packageName = packageName;
        identityCheck.installer = installer;
        identityCheck.versionName = versionName;
        identityCheck.versionCode = versionCode;
        identityCheck.appName = appName;
        // firstOpen is reset to 0 on every start. The persisted first-open time lives separately
        // in firstOpenPref and is handled further down.
        identityCheck.firstOpen = 0L;

        // The state is only logged here. 0 is the enabled case, and 1 to 8 each log their own
        // disabled reason, with 6 logged at info level. Any other value logs both a disabled
        // notice and an "Invalid scion state" error.
        int scionState = identityOwner.getScionState();
        if (scionState == 0) {
            AppMeasurementImpl.ensureReady(identityLogger);
            identityLogger.verboseLog.log("App measurement collection enabled");
        } else if (scionState == 1) {
            AppMeasurementImpl.ensureReady(identityLogger);
            identityLogger.initLog.log("App measurement deactivated via the manifest");
        } else if (scionState == 2) {
            AppMeasurementImpl.ensureReady(identityLogger);
            identityLogger.initLog.log("App measurement deactivated via the init parameters");
        } else if (scionState == 3) {
            AppMeasurementImpl.ensureReady(identityLogger);
            identityLogger.initLog.log("App measurement disabled by setAnalyticsCollectionEnabled(false)");
        } else if (scionState == 4) {
            AppMeasurementImpl.ensureReady(identityLogger);
            identityLogger.initLog.log("App measurement disabled via the manifest");
        } else if (scionState == 5) {
            AppMeasurementImpl.ensureReady(identityLogger);
            identityLogger.initLog.log("App measurement disabled via the init parameters");
        } else if (scionState != 6) {
            if (scionState == 7) {
                AppMeasurementImpl.ensureReady(identityLogger);
                identityLogger.initLog.log("App measurement disabled via the global data collection setting");
            } else if (scionState != 8) {
                AppMeasurementImpl.ensureReady(identityLogger);
                identityLogger.initLog.log("App measurement disabled");
                AppMeasurementImpl.ensureReady(identityLogger);
                identityLogger.errorLog.log("Invalid scion state in identity");
            } else {
                AppMeasurementImpl.ensureReady(identityLogger);
                identityLogger.initLog.log("App measurement disabled due to denied storage consent");
            }
        } else {
            AppMeasurementImpl.ensureReady(identityLogger);
            identityLogger.infoLog.log("App measurement deactivated via resources. This method is being deprecated. Please refer to https://firebase.google.com/support/guides/disable-analytics");
        }

        // googleAppId is set to the empty string first. If the read throws IllegalStateException,
        // the field stays empty and the failure is only logged.
        identityCheck.googleAppId = "";
        try {
            String googleAppId = GoogleAppIdReader.read(context, identityOwner.appIdResource);
            // A null or empty id read from resources is stored as the empty string, so later code
            // never sees null here.
            identityCheck.googleAppId = !TextUtils.isEmpty(googleAppId) ? googleAppId : emptyString;
            if (scionState == 0) {
                AppMeasurementImpl.ensureReady(identityLogger);
                identityLogger.verboseLog.logValues("App measurement enabled for app package, google app id", identityCheck.packageName, identityCheck.googleAppId);
            }
        } catch (IllegalStateException idErr) {
            AppMeasurementImpl.ensureReady(identityLogger);
            ScrubbedName scrubbed = PositionInfo.scrubId(packageName);
            identityLogger.warnLog.logValues("Fetching Google App Id failed with exception. appId", scrubbed, idErr);
        }

        // The safelist is cleared before reloading. Any failure in the loading steps below leaves
        // it null instead of keeping an older list.
        identityCheck.safelist = null;

        AppConfig identityConfig = identityOwner.config;
        identityConfig.getClass();
        Checks.checkNotEmpty("analytics.safelisted_events");
        BaseBundle bundle = identityConfig.getMetadataBundle();
        AppMeasurementImpl configOwner = (AppMeasurementImpl) identityConfig.owner;
        Integer pkgIdx;
        // The metadata entry holds a resource id, not the names themselves. A null bundle and a
        // missing key both give a null id, and the bundle case also logs a warning.
        if (bundle == null) {
            PositionInfo metaLogger = configOwner.logger;
            AppMeasurementImpl.ensureReady(metaLogger);
            metaLogger.warnLog.log("Failed to load metadata: Metadata bundle is null");
            pkgIdx = null;
        } else if (bundle.containsKey("analytics.safelisted_events")) {
            pkgIdx = bundle.getInt("analytics.safelisted_events");
        } else {
            pkgIdx = null;
        }
        List list = null;
        if (pkgIdx != null) {
            try {
                // The Integer id is unboxed for getStringArray. A missing resource is caught and
                // logged, leaving list null, which the block below treats as no safelist.
                String[] stringArray = configOwner.context.getResources().getStringArray(pkgIdx);
                if (stringArray != null) {
                    list = Arrays.asList(stringArray);
                }
            } catch (Resources.NotFoundException resErr) {
                PositionInfo metaLogger = configOwner.logger;
                AppMeasurementImpl.ensureReady(metaLogger);
                metaLogger.warnLog.logValue(resErr, "Failed to load string array from metadata: resource not found");
            }
        }
        // The safelist is kept only when it is absent or every name in it is valid.
        safelistBlock:
        {
            if (list != null) {
                // An empty array is logged and dropped, so the safelist stays null, the same
                // outcome as an invalid entry.
                if (list.isEmpty()) {
                    AppMeasurementImpl.ensureReady(identityLogger);
                    identityLogger.infoLog.log("Safelisted event list is empty. Ignoring");
                    break safelistBlock;
                }
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    String name = (String) iterator.next();
                    AppUtils eventUtils = identityOwner.utils;
                    AppMeasurementImpl.ensureNotNull(eventUtils);
                    // The first name that fails isValidName discards the whole list. No partial
                    // safelist is ever stored.
                    if (!eventUtils.isValidName("safelisted event", name)) {
                        break safelistBlock;
                    }
                }
            }
            identityCheck.safelist = list;
        }

        // safelistFlag is 1 only when a package manager exists and the app runs as an instant app.
        // In every other case it is 0.
        if (packageManager != null) {
            identityCheck.safelistFlag = wrappers.InstantAppCheck.isInstantApp(context) ? 1 : 0;
        } else {
            identityCheck.safelistFlag = 0;
        }

        ((AppMeasurementImpl) identityCheck.owner).initCount.incrementAndGet();
        identityCheck.initialized = true;

        // The job manager is started and stored on app before its own init. The JobScheduler
        // system service is fetched during that init.
        JobSchedulerManager jobManager = new JobSchedulerManager(app);
        jobManager.start();
        app.jobManager = jobManager;
        if (jobManager.initialized) {
            throw new IllegalStateException("Can't initialize twice");
        }
        jobManager.jobScheduler = (JobScheduler) ((AppMeasurementImpl) jobManager.owner).context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ((AppMeasurementImpl) jobManager.owner).initCount.incrementAndGet();
        jobManager.initialized = true;

        PositionInfo appLogger = app.logger;
        AppMeasurementImpl.ensureReady(appLogger);
        // Config is initialized only after every component above, because its init runs with the
        // components already in place on app.
        config.init();
        // The reported version is a fixed number logged once per start. It is not read from the
        // package.
        Long versionNumber = 130000L;
        LoggerUi initLog = appLogger.initLog;
        initLog.logValue(versionNumber, "App measurement initialized, version");
        AppMeasurementImpl.ensureReady(appLogger);
        initLog.log("To enable debug logging run: adb shell setprop log.tag.FA VERBOSE");
        String debugAppId = identity.getAppId();
        // isDebugAppId compares this app's id with the configured debug id. The non-matching
        // branch logs the command that would make this app the debug app.
        if (utils.isDebugAppId(debugAppId, config.debugId)) {
            AppMeasurementImpl.ensureReady(appLogger);
            initLog.log("Faster debug mode event logging enabled. To disable, run:\n  adb shell setprop debug.firebase.analytics.app .none.");
        } else {
            AppMeasurementImpl.ensureReady(appLogger);
            initLog.log("To enable faster debug mode event logging run:\n  adb shell setprop debug.firebase.analytics.app ".concat(String.valueOf(debugAppId)));
        }
        AppMeasurementImpl.ensureReady(appLogger);
        LoggerUi debugLog = appLogger.debugLog;
        debugLog.log("Debug-level message logging enabled");
        int expectedComponents = app.expectedComponents;
        AtomicInteger initCount = app.initCount;
        int initCountValue = initCount.get();
        LoggerUi warnLog = appLogger.warnLog;
        // A mismatch is only warned about, with both counts. app.initialized is still set to true
        // below, so a missing component does not stop startup.
        if (expectedComponents != initCountValue) {
            AppMeasurementImpl.ensureReady(appLogger);
            warnLog.logValues("Not all components initialized", app.expectedComponents, initCount.get());
        }
        app.initialized = true;

        TaskRunner runner = app.taskRunner;
        AppMeasurementImpl.ensureReady(runner);
        runner.enforceThread();
        AppMeasurementImpl.ensureStarted(app.jobManager);
        // Status 2 from the job manager turns jobFlag on. Any other status leaves it off.
        int jobStatus = app.jobManager.getStatus();
        S3_2.a();
        // Trigger fetching counts only when the triggerUris flag is on and the utils fetch mode
        // equals 1. Both checks run on the runner thread.
        boolean jobEnabled = config.getBooleanFlag(null, AnalyticsFlags.triggerUris);
        int jobFlag;
        if (jobStatus == 2) {
            jobFlag = 1;
        } else {
            jobFlag = 0;
        }
        boolean triggerReady = false;
        if (jobEnabled) {
            utils.enforceThread();
            boolean triggerMode = utils.getTriggerFetchMode() == 1L;
            if (triggerMode) {
                triggerReady = true;
            }
        }
        // The receiver is needed for trigger fetching or when jobs are available.
        if (triggerReady || jobFlag != 0) {
            utils.enforceThread();
            // One receiver listens for both the trigger and the batch broadcast actions. It is
            // registered against the utils owner's context.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.google.android.gms.measurement.TRIGGERS_AVAILABLE");
            filter.addAction("com.google.android.gms.measurement.BATCHES_AVAILABLE");
            ReceiverCallback receiver = new ReceiverCallback(utilsOwner);
            compat.ReceiverCompat.register(utilsOwner.context, receiver, filter);
            PositionInfo receiverLogger = utilsOwner.logger;
            AppMeasurementImpl.ensureReady(receiverLogger);
            receiverLogger.debugLog.log("Registered app receiver");
            // Scheduling a job needs jobFlag. When only trigger fetching enabled the receiver, no
            // job is scheduled.
            if (jobFlag != 0) {
                AppMeasurementImpl.ensureStarted(app.jobManager);
                app.jobManager.schedule((Long) AnalyticsFlags.jobDelay.get(null));
            }
        }

        // Consent starts from what is stored. A manifest default for ad or analytics storage,
        // tagged with source -10, replaces it only when canOverride allows -10 over the stored
        // consent_source. That stored source reads as 100 when it was never written.
        ConsentPolicy policy = prefs.getConsent();
        ConsentStatus defaultAdStorage = config.getConsentDefault("google_analytics_default_allow_ad_storage", false);
        ConsentStatus defaultAnalyticsStorage = config.getConsentDefault("google_analytics_default_allow_analytics_storage", false);
        ConsentStatus uninitialized = ConsentStatus.UNINITIALIZED;
        BasePacket analyticsStorage = BasePacket.ANALYTICS_STORAGE;
        EventManager eventManager = app.eventManager;
        ConsentPolicy initialPolicy;
        if ((defaultAdStorage != uninitialized || defaultAnalyticsStorage != uninitialized) && ConsentPolicy.canOverride(-10, prefs.getPrefs().getInt("consent_source", 100))) {
            EnumMap map = new EnumMap(BasePacket.class);
            map.put(BasePacket.AD_STORAGE, defaultAdStorage);
            map.put(analyticsStorage, defaultAnalyticsStorage);
            initialPolicy = new ConsentPolicy(map, -10);
        } else if (!TextUtils.isEmpty(app.getAppIdHolder().getGmpAppId())) {
            int policySource = policy.source;
            if (policySource == 0 || policySource == 30 || policySource == 10 || policySource == 40) {
                AppMeasurementImpl.ensureInitialized(eventManager);
                eventManager.setConsent(new ConsentPolicy(-10), false);
            }
            initialPolicy = null;
        } else {
            initialPolicy = null;
        }
        // Only a winning manifest default replaces the stored policy. It is set with the second
        // flag true and then becomes the policy passed to applyConsent.
        if (initialPolicy != null) {
            AppMeasurementImpl.ensureInitialized(eventManager);
            eventManager.setConsent(initialPolicy, true);
            policy = initialPolicy;
        }
        AppMeasurementImpl.ensureInitialized(eventManager);
        // applyConsent runs on every start, with either the stored policy or the manifest default
        // chosen above.
        eventManager.applyConsent(policy);
        prefs.enforceThread();
        // The DMA settings source is parsed from the stored string. When nothing is stored, null
        // is passed to the parser.
        int dmaSource = ConsentSettings.parse(prefs.getPrefs().getString("dma_consent_settings", null)).source;
        ConsentStatus defaultAdPersonalization = config.getConsentDefault("google_analytics_default_allow_ad_personalization_signals", true);
        LoggerUi personalizationLog = appLogger.verboseLog;
        // The ad personalization default is only logged here. It is not applied to the event
        // manager in this method.
        if (defaultAdPersonalization != uninitialized) {
            AppMeasurementImpl.ensureReady(appLogger);
            personalizationLog.logValue(defaultAdPersonalization, "Default ad personalization consent from Manifest");
        }
        ConsentStatus defaultAdUserData = config.getConsentDefault("google_analytics_default_allow_ad_user_data", true);
        consentBlock:
        {
            // DMA consent is chosen by the first matching case. The manifest ad-user-data default
            // wins if it may override the stored source. Otherwise, with an app id and stored
            // source 0 or 30, settings with all values null are set. Only without an app id are
            // the init-parameter bundle's settings, at source 30, tried.
            if (defaultAdUserData != uninitialized && ConsentPolicy.canOverride(-10, dmaSource)) {
                AppMeasurementImpl.ensureInitialized(eventManager);
                EnumMap map = new EnumMap(BasePacket.class);
                map.put(BasePacket.AD_USER_DATA, defaultAdUserData);
                eventManager.setDmaConsent(new ConsentSettings(map, -10, null, null), true);
            } else if (!TextUtils.isEmpty(app.getAppIdHolder().getGmpAppId()) && (dmaSource == 0 || dmaSource == 30)) {
                AppMeasurementImpl.ensureInitialized(eventManager);
                eventManager.setDmaConsent(new ConsentSettings((Boolean) null, -10, (Boolean) null, (String) null), true);
            } else if (TextUtils.isEmpty(app.getAppIdHolder().getGmpAppId())) {
                W_2 initParams = (W_2) startInfo.initParams;
                if (initParams != null) {
                    Bundle startBundle = initParams.G;
                    if (startBundle != null && ConsentPolicy.canOverride(30, dmaSource)) {
                        ConsentSettings settings = ConsentSettings.fromBundle(30, startBundle);
                        Iterator iterator = settings.statuses.values().iterator();
                        // The loop leaves the block when no status is left to check. So a bundle
                        // whose statuses are all UNINITIALIZED, or one with none, sets nothing.
                        // The first status other than UNINITIALIZED falls through to
                        // setDmaConsent.
                        do {
                            if (!iterator.hasNext()) {
                                break consentBlock;
                            }
                        } while ((ConsentStatus) iterator.next() == uninitialized);
                        AppMeasurementImpl.ensureInitialized(eventManager);
                        eventManager.setDmaConsent(settings, true);
                    }
                }
            }
        }
        Boolean tcfEnabled = config.getBooleanMeta("google_analytics_tcf_data_enabled");
        AppMeasurementImpl eventOwner = (AppMeasurementImpl) eventManager.owner;
        // A missing metadata value counts as enabled. Only an explicit false skips the TCF
        // listener.
        if (tcfEnabled == null || tcfEnabled) {
            AppMeasurementImpl.ensureReady(appLogger);
            debugLog.log("TCF client enabled.");
            AppMeasurementImpl.ensureInitialized(eventManager);
            eventManager.enforceThread();
            PositionInfo tcfLogger = eventOwner.logger;
            AppMeasurementImpl.ensureReady(tcfLogger);
            tcfLogger.debugLog.log("Register tcfPrefChangeListener.");
            // The callback and listener are created once per EventManager and reused on later
            // starts. The listener is still registered again on the default preferences each time
            // this runs.
            if (eventManager.tcfListener == null) {
                eventManager.tcfCallback = new ConsentCallback(eventManager, eventOwner, 2);
                eventManager.tcfListener = new ConsentPrefListener(eventManager);
            }
            SessionPrefs tcfPrefs = eventOwner.sessionPrefs;
            AppMeasurementImpl.ensureNotNull(tcfPrefs);
            tcfPrefs.getDefaultPreferences().registerOnSharedPreferenceChangeListener(eventManager.tcfListener);
            AppMeasurementImpl.ensureInitialized(eventManager);
            eventManager.refreshTcfData();
        }
        values.LongPref firstOpenClock = prefs.firstOpenPref;
        long firstOpenValue = firstOpenClock.get();
        long firstOpenTime = app.firstOpenTime;
        // First open is persisted only while the stored value is 0. For example, a stored 0 and
        // app.firstOpenTime of 1500 store 1500, and a later start with 1500 stored changes
        // nothing.
        if (firstOpenValue == 0L) {
            AppMeasurementImpl.ensureReady(appLogger);
            personalizationLog.logValue(firstOpenTime, "Persisting first open");
            firstOpenClock.set(firstOpenTime);
        }

        AppMeasurementImpl.ensureInitialized(eventManager);
        TcfManager tcfManager = eventManager.tcfManager;
        // Pending TCF data is cleared from preferences only when the TCF manager is enabled and
        // reports pending data.
        if (tcfManager.isEnabled() && tcfManager.hasPendingData()) {
            SessionPrefs tcfOwnerPrefs = tcfManager.owner.sessionPrefs;
            AppMeasurementImpl.ensureNotNull(tcfOwnerPrefs);
            tcfOwnerPrefs.tcfDataPref.set(null);
        }

        // When uploading is impossible, nothing is reconciled. The reasons are logged as warnings,
        // and only when collection is enabled.
        if (!app.canUpload()) {
            if (app.isCollectionEnabled()) {
                if (!utils.hasPermission("android.permission.INTERNET")) {
                    AppMeasurementImpl.ensureReady(appLogger);
                    warnLog.log("App is missing INTERNET permission");
                }
                if (!utils.hasPermission("android.permission.ACCESS_NETWORK_STATE")) {
                    AppMeasurementImpl.ensureReady(appLogger);
                    warnLog.log("App is missing ACCESS_NETWORK_STATE permission");
                }
                Context appContext = app.context;
                // The receiver and service checks are skipped for instant apps and when the config
                // reports service-side mode.
                if (!wrappers.PackageWrappers.of(appContext).isCallerInstantApp() && !config.isServiceSide()) {
                    if (!AppUtils.isReceiverEnabled(appContext)) {
                        AppMeasurementImpl.ensureReady(appLogger);
                        warnLog.log("AppMeasurementReceiver not registered/enabled");
                    }
                    if (!AppUtils.isServiceEnabled(appContext)) {
                        AppMeasurementImpl.ensureReady(appLogger);
                        warnLog.log("AppMeasurementService not registered/enabled");
                    }
                }
                AppMeasurementImpl.ensureReady(appLogger);
                warnLog.log("Uploading is not possible. App measurement disabled");
            }
        } else {
            // When uploading is possible, the current app id is compared with the one stored under
            // gmp_app_id. The stored id is then overwritten, provided the current id is non-empty.
            boolean emptyId = TextUtils.isEmpty(app.getAppIdHolder().getGmpAppId());
            storage.StringPref appIdHolder = prefs.appInstanceIdPref;
            if (!emptyId) {
                String appId = app.getAppIdHolder().getGmpAppId();
                prefs.enforceThread();
                String storedAppId = prefs.getPrefs().getString("gmp_app_id", null);
                boolean emptyNew = TextUtils.isEmpty(appId);
                boolean emptyStored = TextUtils.isEmpty(storedAppId);
                // A reset happens only when both ids are non-empty and differ. A first start,
                // where nothing is stored yet, just stores the id below.
                if (!emptyNew && !emptyStored) {
                    Checks.checkNotNull(appId);
                    if (!appId.equals(storedAppId)) {
                        AppMeasurementImpl.ensureReady(appLogger);
                        initLog.log("Rechecking which service to use due to a GMP App Id change");
                        prefs.enforceThread();
                        prefs.enforceThread();
                        Boolean measurementEnabled;
                        // measurement_enabled is read before the clear so that it can be written
                        // back afterwards. Every other preference in the file, has_been_opened
                        // included, is wiped.
                        if (prefs.getPrefs().contains("measurement_enabled")) {
                            measurementEnabled = prefs.getPrefs().getBoolean("measurement_enabled", true);
                        } else {
                            measurementEnabled = null;
                        }
                        SharedPreferences.Editor editor = prefs.getPrefs().edit();
                        editor.clear();
                        editor.apply();
                        // The clear and the re-put are two separate apply() calls in that order.
                        // This puts the saved flag back only when it existed before.
                        if (measurementEnabled != null) {
                            prefs.enforceThread();
                            SharedPreferences.Editor enabledEditor = prefs.getPrefs().edit();
                            enabledEditor.putBoolean("measurement_enabled", measurementEnabled);
                            enabledEditor.apply();
                        }
                        // After the wipe, user attributes are reset and the upload connection is
                        // dropped and reopened. The first-open time is restored from this start
                        // and the stored app instance id is removed.
                        app.getAttributes().reset();
                        app.uploadManager.disconnect();
                        app.uploadManager.reconnect();
                        firstOpenClock.set(firstOpenTime);
                        appIdHolder.set(null);
                    }
                }
                String newAppId = app.getAppIdHolder().getGmpAppId();
                prefs.enforceThread();
                SharedPreferences.Editor editor = prefs.getPrefs().edit();
                editor.putString("gmp_app_id", newAppId);
                editor.apply();
            }
            // Without analytics storage consent, the stored app instance id is removed on every
            // start, even when the app id did not change.
            if (!prefs.getConsent().isGranted(analyticsStorage)) {
                appIdHolder.set(null);
            }
            AppMeasurementImpl.ensureInitialized(eventManager);
            String appIdValue = appIdHolder.get();
            // The event manager is given whatever instance id is now stored, which is null after
            // either clearing step above.
            eventManager.appInstanceId.set(appIdValue);
            try {
                // The class lookup only tests whether the remote config library is present. On
                // ClassNotFoundException, stored feature rollouts are cleared, and the notice is
                // logged only if some were stored.
                utilsOwner.context.getClassLoader().loadClass("com.google.firebase.remoteconfig.FirebaseRemoteConfig");
            } catch (ClassNotFoundException classErr) {
                storage.StringPref rolloutHolder = prefs.rolloutsPref;
                if (!TextUtils.isEmpty(rolloutHolder.get())) {
                    AppMeasurementImpl.ensureReady(appLogger);
                    appLogger.noticeLog.log("Remote config removed with active feature rollouts");
                    rolloutHolder.set(null);
                }
            }
            if (!TextUtils.isEmpty(app.getAppIdHolder().getGmpAppId())) {
                boolean collectionEnabled = app.isCollectionEnabled();
                SharedPreferences preferences = prefs.prefs;
                // The deferred collection flag is written only when it was never stored and the
                // config does not use deferred collection. Its value is the inverse of whether
                // collection is enabled.
                if ((preferences == null ? true : !preferences.contains("deferred_analytics_collection")) && !config.usesDeferredCollection()) {
                    prefs.setDeferredCollection(!collectionEnabled);
                }
                if (collectionEnabled) {
                    AppMeasurementImpl.ensureInitialized(eventManager);
                    eventManager.startCollection();
                }
                UserAttributes userAttributes = app.userAttributes;
                AppMeasurementImpl.ensureInitialized(userAttributes);
                userAttributes.tracker.reset();
                // A fresh AtomicReference is passed as the holder for the requested instance id.
                // The result is not read back here.
                app.getServiceClient().requestAppInstanceId(new AtomicReference());
                app.getServiceClient().applyDefaults(prefs.defaultsPref.read());
            }
        }
        S3_2.a();
        if (config.getBooleanFlag(null, AnalyticsFlags.triggerUris)) {
            utils.enforceThread();
            boolean triggerMode = utils.getTriggerFetchMode() == 1L;
            if (triggerMode) {
                // The int flag is multiplied by 1000L, so the arithmetic is done in long
                // milliseconds. For example, a flag of 30 with a random 2000 gives 32000, and
                // 10000 ms since boot leaves 22000, which is logged and used. Long after boot the
                // difference goes negative and the floor of 500 applies, without a log line.
                long batchDelay = ((Integer) AnalyticsFlags.bootDelaySeconds.get(null)).intValue() * 1000L;
                long bootDelay = batchDelay + new Random().nextInt(5000);
                app.clock.getClass();
                long elapsed = SystemClock.elapsedRealtime();
                long maxDelay = Math.max(500L, bootDelay - elapsed);
                if (maxDelay > 500L) {
                    AppMeasurementImpl.ensureReady(appLogger);
                    personalizationLog.logValue(maxDelay, "Waiting to fetch trigger URIs until some time after boot. Delay in millis");
                }
                AppMeasurementImpl.ensureInitialized(eventManager);
                eventManager.enforceThread();
                // The trigger fetcher is created lazily on first use and reused. Each start
                // reschedules it with the delay computed above.
                if (eventManager.triggerFetcher == null) {
                    eventManager.triggerFetcher = new ConsentCallback(eventManager, eventOwner, 0);
                }
                eventManager.triggerFetcher.schedule(maxDelay);
            }
        }
        // startupFlag is set only at the very end, after every step above has finished without
        // throwing.
        prefs.startupFlag.set(true);
    }

    /**
     * Runs under the entry's lock, which is also what kind 20 locks on. A listener that is null
     * when this runs gets nothing, and the pending task's result is read only when a listener
     * exists.
     */
    private final void notifyResult() {
        synchronized (((tasks.ListenerEntry) target).lock) {
            tasks.ResultListener listener = (tasks.ResultListener) ((tasks.ListenerEntry) target).listener;
            if (listener != null) {
                listener.onResult(((tasks.PendingTask) argument).getResult());
            }
        }
    }

    @Override
    public final void run() {
        // Declared outside the switch for use in kind 6, where it stays null unless the sign-in
        // response carries an accessor binder.
        common.AccountAccessor accessor = null;
        switch (kind) {
            // Kind 0 reports a finished future to its callback. An ExecutionException is unwrapped
            // to its cause, or passed as is when the cause is null. A RuntimeException or Error
            // reaches onFailure directly, and onSuccess is called outside the try, so a failure
            // thrown by onSuccess itself is not routed to onFailure.
            case 0: {
                DisposeCallback callback = (DisposeCallback) target;
                Object result;
                try {
                    result = TaskUtils.getDone((futures.ResultFuture) argument);
                } catch (ExecutionException execErr) {
                    Throwable cause = execErr.getCause();
                    if (cause == null) {
                        callback.onFailure(execErr);
                    } else {
                        callback.onFailure(cause);
                    }
                    return;
                } catch (RuntimeException | Error failure) {
                    callback.onFailure(failure);
                    return;
                }
                callback.onSuccess(result);
                return;
            }
            // Kind 1 reposts this same task for the next animation frame while the drag helper is
            // still settling. It stops when settling ends or when the helper is null.
            case 1: {
                drag.DragHelper dragHelper = ((SwipeDismissBehavior) target).a;
                if (dragHelper != null && dragHelper.continueSettling()) {
                    WeakHashMap animatorMap = ViewRegistry.animatorMap;
                    ((View) argument).postOnAnimation(this);
                }
                return;
            }
            // Kind 2 starts the queued change animations. For each change, the old view slides by
            // the position difference and fades to 0, for example fromX 10 and toX 50 give
            // translationX 40. The new view returns to zero translation and alpha 1 over the same
            // duration.
            case 2: {
                ArrayList items = (ArrayList) argument;
                for (Object element : items) {
                    widget.ChangeInfo item = (widget.ChangeInfo) element;
                    widget.ChangeAnimator host = (widget.ChangeAnimator) target;
                    host.getClass();
                    widget.ItemHolder from = item.oldHolder;
                    View view;
                    if (from == null) {
                        view = null;
                    } else {
                        view = from.itemView;
                    }
                    widget.ItemHolder to = item.newHolder;
                    View toView;
                    if (to != null) {
                        toView = to.itemView;
                    } else {
                        toView = null;
                    }
                    ArrayList running = host.runningChangeAnimations;
                    long duration = host.changeDuration;
                    if (view != null) {
                        ViewPropertyAnimator animator = view.animate().setDuration(duration);
                        // The holder is added to the running list before start(), so the listener
                        // created here can find and remove it when the animation ends.
                        running.add(item.oldHolder);
                        animator.translationX(item.toX - item.fromX);
                        animator.translationY(item.toY - item.fromY);
                        ViewPropertyAnimator fadeOut = animator.alpha(0.0f);
                        widget.ChangeAnimationListener listener;
                        listener = new widget.ChangeAnimationListener(host, item, animator, view, 0);
                        fadeOut.setListener(listener).start();
                    }
                    if (toView != null) {
                        ViewPropertyAnimator animator = toView.animate();
                        running.add(item.newHolder);
                        animator.translationX(0.0f).translationY(0.0f).setDuration(duration).alpha(1.0f).setListener(new widget.ChangeAnimationListener(host, item, animator, toView, 1)).start();
                    }
                }
                // The batch is emptied and then removed from the pending lists once all its
                // animations have started.
                items.clear();
                widget.ChangeAnimator h = (widget.ChangeAnimator) target;
                h.pendingChangeLists.remove(items);
                return;
            }
            // Kind 3 hands the ready Typeface, held in target, to the holder's font callback.
            // Nothing happens when no callback is set.
            case 3: {
                fonts.FontCallback fontCallback = (fonts.FontCallback) ((TypefaceHolder) argument).callback;
                if (fontCallback != null) {
                    fontCallback.onTypefaceReady((Typeface) target);
                }
                return;
            }
            // Kind 4 forwards a finished future to a chained future. A success completes the
            // completer, cancellation cancels the chained future without interrupting it, and an
            // execution failure passes its cause to the completer. The finally step clears source
            // on every path, including the early return.
            case 4: {
                try {
                    CallbackFuture future = (ChainedFuture) target;
                    Object result = TaskUtils.getUninterruptibly((futures.ResultFuture) argument);
                    CompletionCallback callback = future.completer;
                    if (callback != null) {
                        callback.complete(result);
                    }
                    return;
                } catch (CancellationException cancelErr) {
                    ((ChainedFuture) target).cancel(false);
                } catch (ExecutionException execErr) {
                    CallbackFuture future = (ChainedFuture) target;
                    Throwable cause = execErr.getCause();
                    CompletionCallback callback = future.completer;
                    if (callback != null) {
                        callback.fail(cause);
                    }
                } finally {
                    ((ChainedFuture) target).source = null;
                }
                return;
            }
            // Kind 5 times out an IPC request. The request is looked up by id under the holder's
            // lock and is failed only if it is still pending, so one that already got a response
            // is left alone. After removal, the holder may be released when no requests remain.
            case 5: {
                ipc.IpcConnection holder = (ipc.IpcConnection) argument;
                int requestId = ((ipc.IpcRequest) target).requestId;
                synchronized (holder) {
                    ipc.IpcRequest request = (ipc.IpcRequest) holder.pendingRequests.get(requestId);
                    if (request != null) {
                        Log.w("MessengerIpcClient", "Timing out request: " + requestId);
                        holder.pendingRequests.remove(requestId);
                        request.fail(new IpcException("Timed out waiting for response", null, 0));
                        holder.releaseIfIdle();
                    }
                    return;
                }
            }
            case 6: {
                signin.SignInResponse signIn = (signin.SignInResponse) argument;
                status.ConnectionStatus signInResult = signIn.result;
                // Kind 6 finishes a sign-in. A result code of 0 counts as success, and any other
                // code reports that status as the failure. The api client is disconnected on every
                // path before returning.
                boolean success = signInResult.code == 0;
                SignInTarget signInTarget = (SignInTarget) target;
                if (success) {
                    ResolveAccountResult accountResult = signIn.accountResult;
                    Checks.checkNotNull(accountResult);
                    status.ConnectionStatus accountStatus = accountResult.status;
                    // The sign-in can succeed while the account lookup fails. That case is logged
                    // as a wtf, its status is reported, and the method returns after
                    // disconnecting.
                    if (accountStatus.code != 0) {
                        String statusText = String.valueOf(accountStatus);
                        Exception e = new Exception();
                        Log.wtf("SignInCoordinator", "Sign-in succeeded with resolve account failure: ".concat(statusText), e);
                        signInTarget.connection.reportFailure(accountStatus);
                        signInTarget.apiClient.disconnect();
                        return;
                    }
                    LayoutNodeBase apiConnection = signInTarget.connection;
                    IBinder accountBinder = accountResult.accessorBinder;
                    if (accountBinder != null) {
                        int accessorCode = common.AccessorStub.code;
                        // queryLocalInterface gives the local object when the binder lives in this
                        // process. Otherwise a proxy is built over the binder with the same
                        // interface descriptor.
                        IInterface localInterface = accountBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                        accessor = localInterface instanceof common.AccountAccessor ? (common.AccountAccessor) localInterface : new AccountAccessorProxy(accountBinder, "com.google.android.gms.common.internal.IAccountAccessor", 2);
                    }
                    apiConnection.getClass();
                    Set scopes;
                    // Both an accessor and target scopes are required. If either is missing, the
                    // connection gets a failure status of 4. The remote service is requested right
                    // away only when the connection is already ready.
                    if (accessor != null && (scopes = signInTarget.scopes) != null) {
                        apiConnection.accountAccessor = accessor;
                        apiConnection.scopes = scopes;
                        if (apiConnection.ready) {
                            ((client.ApiClient) apiConnection.apiClient).getRemoteService(accessor, scopes);
                        }
                    } else {
                        Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
                        apiConnection.reportFailure(new status.ConnectionStatus(4));
                    }
                } else {
                    signInTarget.connection.reportFailure(signInResult);
                }
                signInTarget.apiClient.disconnect();
                return;
            }
            // Kind 7 passes the payload in target to the sink in argument.
            case 7: {
                ((sinks.EventSink) argument).handle((payloads.EventPayload) target);
                return;
            }
            case 8: {
                pdf.DocumentView view = ((pdf.PageRenderer) target).view;
                pages.PageTile frame = (pages.PageTile) argument;
                // Kind 8 stores a rendered page tile. The view's state moves from 2 to 3 only
                // once, and at that point onRender is sent with the page count if a bridge is
                // attached.
                if (view.state == 2) {
                    view.state = 3;
                    widget.RenderCallbacks callbacks = view.renderCallbacks;
                    int pageCount = view.document.pageCount;
                    channels.RenderBridge bridge = (channels.RenderBridge) callbacks.listener;
                    if (bridge != null) {
                        HashMap map = new HashMap();
                        map.put("pages", pageCount);
                        bridge.plugin.channel.invokeMethod("onRender", map, null);
                    }
                }
                if (((pages.PageTile) argument).thumbnail) {
                    cache.PageCache pool = view.cache;
                    ArrayList list;
                    list = (ArrayList) pool.thumbnails;
                    synchronized (list) {
                        // At most 8 thumbnails are kept. The oldest are removed from the front and
                        // their bitmaps recycled until fewer than 8 remain. For example, with 8
                        // stored, one is evicted and the new tile makes 8 again.
                        while (((ArrayList) pool.thumbnails).size() >= 8) {
                            ((pages.PageTile) ((ArrayList) pool.thumbnails).remove(0)).bitmap.recycle();
                        }
                        ArrayList thumbnails = (ArrayList) pool.thumbnails;
                        Iterator iterator = thumbnails.iterator();
                        while (true) {
                            if (!iterator.hasNext()) {
                                thumbnails.add(frame);
                                break;
                            }
                            // A tile equal to one already stored is not added, and its own bitmap
                            // is recycled instead, so duplicates never stay in memory.
                            if (((pages.PageTile) iterator.next()).equals(frame)) {
                                frame.bitmap.recycle();
                                break;
                            }
                        }
                    }
                } else {
                    cache.PageCache pool = view.cache;
                    // Full-size tiles go into the priority queue under the cache lock, after
                    // makeRoom has had a chance to free space.
                    synchronized (pool.lock) {
                        pool.makeRoom();
                        ((PriorityQueue) pool.queue).offer(frame);
                    }
                }
                // The view is invalidated for every tile, thumbnail or not, so it redraws with the
                // new content.
                view.invalidate();
                return;
            }
            // Kind 9 fires a batch timer. On the main thread, this same task is posted to the
            // service's scheduler and runs again there. Off the main thread, scheduledAt is
            // cleared first and the timer fires only if it was non-zero, so a timer already
            // cleared does not fire twice.
            case 9: {
                MeasurementService service = (MeasurementService) argument;
                service.ensureReady();
                if (threads.ThreadChecks.isMainThread()) {
                    service.getScheduler().post(this);
                } else {
                    BatchTimer timer = (BatchTimer) target;
                    boolean hadBatch = timer.scheduledAt != 0L;
                    timer.scheduledAt = 0L;
                    if (hadBatch) {
                        timer.fire();
                    }
                }
                return;
            }
            case 10: {
                initialize();
                return;
            }
            // Kind 11 saves or removes a conditional property. A null value means removal and any
            // other value means save. Both need an app record for the property's appId, and
            // nothing happens when there is none.
            case 11: {
                UploadHolder holder = (UploadHolder) target;
                holder.processor.checkStarted();
                ConditionalProperty property = (ConditionalProperty) argument;
                Object value = property.value.getValue();
                EventProcessor processor = holder.processor;
                if (value == null) {
                    processor.getClass();
                    String name = property.appId;
                    Checks.checkNotNull(name);
                    AppRecord record = processor.getAppRecord(name);
                    if (record != null) {
                        processor.removeConditionalProperty(property, record);
                    }
                } else {
                    processor.getClass();
                    String name = property.appId;
                    Checks.checkNotNull(name);
                    AppRecord record = processor.getAppRecord(name);
                    if (record != null) {
                        processor.saveConditionalProperty(property, record);
                    }
                }
                return;
            }
            // Kind 12 clears a conditional property named in the bundle. The name must be
            // non-empty. With collection disabled, only a log line is written.
            case 12: {
                EventManager manager = (EventManager) target;
                manager.enforceThread();
                manager.verifyInitialized();
                Bundle bundle = (Bundle) argument;
                String string = bundle.getString("name");
                Checks.checkNotEmpty(string);
                AppMeasurementImpl managerApp = (AppMeasurementImpl) manager.owner;
                if (!managerApp.isCollectionEnabled()) {
                    PositionInfo logger = managerApp.logger;
                    AppMeasurementImpl.ensureReady(logger);
                    logger.verboseLog.log("Conditional property not cleared since app measurement is disabled");
                    return;
                }
                // The cleared property gets a value with timestamp 0, a null value and an empty
                // origin. The expiry event is built from the bundle, and an
                // IllegalArgumentException from that step drops the request without sending
                // anything.
                ConditionalPropertyValue value = new ConditionalPropertyValue(0L, null, string, "");
                ConditionalResult result;
                try {
                    AppUtils utils = managerApp.utils;
                    AppMeasurementImpl.ensureNotNull(utils);
                    bundle.getString("app_id");
                    result = utils.createEvent(bundle.getString("expired_event_name"), bundle.getBundle("expired_event_params"), "", bundle.getLong("creation_timestamp"), true);
                } catch (IllegalArgumentException argErr) {
                    return;
                }
                ConditionalProperty property = new ConditionalProperty(bundle.getString("app_id"), "", value, bundle.getLong("creation_timestamp"), bundle.getBoolean("active"), bundle.getString("trigger_event_name"), null, bundle.getLong("trigger_timeout"), null, bundle.getLong("time_to_live"), result);
                managerApp.getServiceClient().sendConditionalProperty(property);
                return;
            }
            // Kind 13 sets the collection-enabled flag on the event manager, with the Boolean from
            // argument and the second parameter true.
            case 13: {
                ((EventManager) target).setCollectionEnabled((Boolean) argument, true);
                return;
            }
            // Kind 14 queues trigger packets, only on API 30 and above. Packets not skipped are
            // added to the pending set and then processed. Below API 30 the task does nothing.
            case 14: {
                EventManager manager = (EventManager) argument;
                manager.enforceThread();
                if (Build.VERSION.SDK_INT >= 30) {
                    SessionPrefs prefs = ((AppMeasurementImpl) manager.owner).sessionPrefs;
                    AppMeasurementImpl.ensureNotNull(prefs);
                    SparseArray array = prefs.getTriggerTimestamps();
                    for (PendingPacket pending : (List<PendingPacket>) target) {
                        int pendingId = pending.id;
                        // Skip triggers already recorded at or after this one's time.
                        if (array.contains(pendingId) && (Long) array.get(pendingId) >= pending.timestamp) {
                            continue;
                        }
                        manager.getPendingTriggers().add(pending);
                    }
                    manager.processPendingTriggers();
                    return;
                }
                return;
            }
            // Kind 15 replaces the current app id. A refresh runs only when an id was already set
            // and the new one differs. For example, null to "a" refreshes nothing, while "a" to
            // "b" refreshes.
            case 15: {
                AppMeasurementImpl app = (AppMeasurementImpl) ((EventManager) argument).owner;
                AppIdentity identity = app.getAppIdHolder();
                String oldId = identity.currentId;
                String newId = (String) target;
                boolean changed = oldId != null && !oldId.equals(newId);
                identity.currentId = newId;
                if (changed) {
                    app.getAppIdHolder().refresh();
                }
                return;
            }
            // Kind 16 handles a lost upload service. The service reference is cleared first. For
            // status code 7777, a reconnect is scheduled after the reconnectDelay flag on a
            // single-thread scheduled pool that is created once and reused. Any other code goes to
            // handleDisconnect.
            case 16: {
                UploadManager uploadManager = ((UploadConnection) target).uploadManager;
                uploadManager.service = null;
                if (((status.ConnectionStatus) argument).code == 7777) {
                    if (uploadManager.reconnectExecutor == null) {
                        uploadManager.reconnectExecutor = Executors.newScheduledThreadPool(1);
                    }
                    uploadManager.reconnectExecutor.schedule(new DelayedRunnable(this, 6), ((Long) AnalyticsFlags.reconnectDelay.get(null)).longValue(), TimeUnit.MILLISECONDS);
                } else {
                    uploadManager.handleDisconnect();
                }
                return;
            }
            // Kind 17 logs the finished upload and then tells the job service that the job in
            // target is done.
            case 17: {
                TypedDelegate jobService = (TypedDelegate) argument;
                Log.v("FA", "[sgtm] AppMeasurementJobService processed last Scion upload request.");
                ((JobHost) (Service) jobService.value).onJobFinished((JobParameters) target);
                return;
            }
            // Kind 18 unregisters the activity lifecycle callbacks in target from the Application
            // in argument.
            case 18: {
                ((Application) argument).unregisterActivityLifecycleCallbacks((activities.ActivityCallbacks) target);
                return;
            }
            // Kind 19 runs a continuation. A canceled source cancels the completion without
            // calling the continuation. A TaskFailure whose cause is an Exception is unwrapped to
            // that cause, and otherwise the TaskFailure itself is set.
            case 19: {
                if (((tasks.TaskCompletion) argument).canceled) {
                    ((tasks.ContinuationRunner) target).completion.setCanceled();
                    return;
                }
                Object result;
                try {
                    result = ((tasks.ContinuationRunner) target).continuation.then((tasks.PendingTask) argument);
                } catch (tasks.TaskFailure failure) {
                    if (failure.getCause() instanceof Exception) {
                        ((tasks.ContinuationRunner) target).completion.setException((Exception) failure.getCause());
                        return;
                    }
                    ((tasks.ContinuationRunner) target).completion.setException(failure);
                    return;
                } catch (Exception e) {
                    ((tasks.ContinuationRunner) target).completion.setException(e);
                    return;
                }
                ((tasks.ContinuationRunner) target).completion.setResult(result);
                return;
            }
            // Kind 20 calls the completion listener under the same lock that kind 21 uses. Unlike
            // kind 21, the listener is not checked for null first.
            case 20: {
                synchronized (((tasks.ListenerEntry) target).lock) {
                    ((tasks.CompletionListener) ((tasks.ListenerEntry) target).listener).onComplete((tasks.PendingTask) argument);
                }
                return;
            }
            case 21: {
                notifyResult();
                return;
            }
            // Every kind not matched above, including any value over 21, runs target as a
            // Callable. Exceptions are set directly, and other Throwables such as Errors are
            // wrapped in a RuntimeException before being set.
            default: {
                tasks.TaskCompletion taskSource = (tasks.TaskCompletion) argument;
                try {
                    taskSource.setResult(((Callable) target).call());
                } catch (Exception e) {
                    taskSource.setException(e);
                } catch (Throwable failure) {
                    taskSource.setException(new RuntimeException(failure));
                }
                return;
            }
        }
    }

    /**
     * Only kind 0 has a custom string, which includes the callback. Other kinds use the default
     * Object form.
     */
    @Override
    public String toString() {
        switch (kind) {
            case 0: {
                return AnalyticsTask.class.getSimpleName() + "," + (DisposeCallback) target;
            }
            default: {
                return super.toString();
            }
        }
    }

    /**
     * Parameter order differs from the first constructor: argument first, then target, then kind.
     * Nothing is null-checked.
     */
    public AnalyticsTask(Object argument, Object target, int kind) {
        this.kind = kind;
        this.argument = argument;
        this.target = target;
    }

    /**
     * Each dedicated constructor fixes its kind and rejects a null target with requireNonNull. The
     * argument is stored without a check.
     */
    public AnalyticsTask(UrlPacket startInfo, AppMeasurementImpl app) {
        kind = 10;
        this.argument = startInfo;
        Objects.requireNonNull(app);
        target = app;
    }

    public AnalyticsTask(BatchTimer timer, MeasurementService service) {
        kind = 9;
        this.argument = service;
        Objects.requireNonNull(timer);
        target = timer;
    }

    public AnalyticsTask(UploadHolder holder, ConditionalProperty property) {
        kind = 11;
        this.argument = property;
        Objects.requireNonNull(holder);
        target = holder;
    }

    public AnalyticsTask(EventManager manager, Bundle bundle) {
        kind = 12;
        this.argument = bundle;
        Objects.requireNonNull(manager);
        target = manager;
    }

    public AnalyticsTask(EventManager manager, Boolean flag) {
        kind = 13;
        this.argument = flag;
        Objects.requireNonNull(manager);
        target = manager;
    }

    public AnalyticsTask(UploadConnection connection, status.ConnectionStatus result) {
        kind = 16;
        this.argument = result;
        Objects.requireNonNull(connection);
        target = connection;
    }

    /**
     * Builds the self-reposting settle task for kind 1, with the behavior as target and the view
     * that is posted to as argument.
     */
    public AnalyticsTask(SwipeDismissBehavior behavior, View view, boolean flag) {
        kind = 1;
        target = behavior;
        this.argument = view;
    }
}
