/*
 * Acts as one holder class whose kind number and seven untyped slots serve several unrelated
 * roles: starting and verifying recording sessions, keeping activity-binding listeners, holding an
 * inflated overlay view, building encoder and stream settings, and handing out per-track segments
 * for a transcode engine. Each method casts the slots to the types its own role expects, so a
 * method called on an instance built by another constructor can fail with a cast or null error.
 * The companion holds process-wide flags and static entry points that edit the shared occlusion
 * settings in AppRoot.instance. Before they print, these entry points lazily create
 * ScreenVideoHandler.instance to read the integration-logging flag. Session start runs from
 * applyConfig or applyConfigAndStart into startSession, which registers lifecycle callbacks only
 * once per ActivityCallbacks state.
 */
package uxcam

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.RemoteException
import android.os.StatFs
import android.text.TextUtils
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.lifecycle.v_2
import app.backends.BackendLookup
import app.binding.ActivityBinding
import app.callbacks.SourceCallback
import app.camera.InputTimebase
import app.camera.StreamSettings
import app.camera.VideoProfileProxy
import app.clock.ClockSource
import app.codecs.CodecsHolder
import app.config.UXConfig
import app.config.UXConfigBuilder
import app.datasource.DataSource
import app.device.DeviceUtils
import app.di.InstanceFactory
import app.di.InstanceHolder
import app.diagnostics.DebugLog
import app.embedding.HostActivity
import app.encoder.AudioEncoderSettings
import app.encoder.VideoEncoderSettings
import app.engine.PipelineFactory
import app.engine.TranscodeEngine
import app.errors.WrappedException
import app.events.EventsValidatorAndSaver
import app.helpers.SharedHelper
import app.http.HttpClient
import app.http.HttpClientBuilder
import app.inject.LazyProvider
import app.interop.CaptureOptions
import app.interpolate.Interpolator
import app.listeners.BindingListener
import app.listeners.RequestListener
import app.log.ActivityCallbacks
import app.log.ActivityStartJob
import app.log.ErrorReporter
import app.log.LegacyLifecycleCallbacks
import app.log.LimitsConfig
import app.log.LogForest
import app.log.LogTree
import app.log.ProcessLifecycleCallbacks
import app.log.ProxyHolder
import app.log.ScreenVideoHandler
import app.log.SessionObserver
import app.log.StartupJob
import app.log.TimelineTracker
import app.logging.TaggedLogger
import app.logging.TrackLookup
import app.logging.TrackedSource
import app.parcel.ParcelWriter
import app.pipeline.AudioStepsFactory
import app.pipeline.EmptyStepsFactory
import app.pipeline.PassThroughStepsFactory
import app.pipeline.Pipeline
import app.pipeline.Step
import app.pipeline.StepChain
import app.pipeline.VideoStepsFactory
import app.providers.CompositeProvider
import app.providers.VerificationRequest
import app.remote.BundleUtils
import app.remote.RemoteProxy
import app.render.DynamicRangeSpec
import app.render.MediaType
import app.repository.UXConfigRepository
import app.rules.OcclusionRule
import app.runnables.DeferredTask
import app.savestate.SaveStateListener
import app.scheduling.EventUploader
import app.scheduling.WorkPlanner
import app.shared.AppContext
import app.shared.AppRoot
import app.shared.CursorHandler
import app.shared.DataSources
import app.shared.IndexedTimer
import app.shared.RecorderListener
import app.shared.Segment
import app.shared.TrackMap
import app.shared.VideoProfile
import app.shared.ViewOcclusion
import app.shared.ViewRecord
import app.sources.SourceIndexProvider
import app.storage.EventStorage
import app.storage.MetricsStore
import app.sync.SyncGuard
import app.trackinfo.TrackInfo
import app.tracks.TrackStatus
import app.tracks.TrackType
import app.uptime.UptimeSource
import app.util.ValueSupplier
import app.verification.VerificationClient
import app.videoconfig.VideoConfigHelper
import com.google.android.gms.internal.measurement.E1_2
import com.google.android.gms.internal.measurement.x_2
import com.uxcam.UXCam
import com.uxcam.service.HttpPostService
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import java.io.File
import java.lang.ref.WeakReference
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** [kind] selects which of the roles below an instance serves; the seven slots hold its collaborators. */
class UXCamManager : InstanceFactory<Any>, ActivityBinding, ValueSupplier<Any> {

    /**
     * Set by each constructor: 0 for the overlay view, 2 for the segment manager, 5 for the
     * binding registry, 6 and 7 for the two session roles, and 8 for the no-argument form. get()
     * treats 3 as the uploader factory and any other value as the video encoder settings resolver.
     */
    @JvmField
    val kind: Int

    /**
     * Holds, depending on role, the Context, the ActivityCallbacks state, the DataSources, the
     * host activity, an AtomicBoolean, an InstanceHolder, or the Size or mime type that the
     * builder methods require.
     */
    @JvmField
    var primary: Any? = null

    /**
     * Holds, depending on role, the Application, the TrackInfo, the inflated view, the wrapped
     * lifecycle, a LazyProvider, or the input timebase or profile for the builders.
     */
    @JvmField
    var secondary: Any? = null

    /**
     * Holds the UXConfigRepository for the session-start role, the ProxyHolder for role 6, the
     * PipelineFactory for segments, the request-listener set for role 5, or a builder value.
     */
    @JvmField
    var tertiary: Any? = null

    /**
     * Holds the RecorderListener that startSession unpacks, the config repository that
     * disableCrashHandling edits, the segment logger, the binding-listener set, or the window
     * layout params.
     */
    @JvmField
    var quaternary: Any? = null

    /**
     * For the segment role this maps each track to its live Segment, and segmentFor and hasNext
     * read it; for role 7 it holds the SharedHelper passed to the legacy callbacks.
     */
    @JvmField
    var quinary: Any? = null

    /**
     * For the segment role this is the current index per track, starting at -1; for role 7 it
     * holds the SessionObserver passed to the legacy callbacks.
     */
    @JvmField
    var senary: Any? = null

    /**
     * For the segment role this is the requested index per track, starting at 0, and
     * releaseSegment raises it; role 5 keeps its save-state listeners here and role 7 its request
     * SharedHelper.
     */
    @JvmField
    var septenary: Any? = null

    /**
     * Process-wide state and static calls. The occlusion functions all edit
     * AppRoot.instance.occlusionSettings and create AppRoot on first use, so they work before any
     * session has started.
     */
    companion object {

        @JvmField var isEnabled: Boolean = false

        @JvmField var lastSessionId: String = ""
        @JvmField var lastEventName: String = ""

        /**
         * Set to the inverse of the opt-out flag by setOptOutOverall and cleared by
         * setUserIdentity before a restart. A startSession call coming from startNewSession
         * resumes recording only when this flag or the state's restart request is set.
         */
        @JvmField var sessionOptIn: Boolean = false

        /**
         * Latch set by plantLogTree so the log tree is added only once. disableCrashHandling reads
         * it to reject calls made after logging has started.
         */
        @JvmField var loggerPlanted: Boolean = false

        /**
         * Turned on the first time an applied config carries the AI text occlusion rule while
         * AppRoot has a non-null aiTextOcclusion. If that check throws, the flag stays false and
         * later configs check again.
         */
        @JvmField var aiTextOcclusionEnabled: Boolean = false

        /**
         * Stops HttpPostService only when one of two things holds: nothing is in its sendingFiles
         * set, or the session directory is present and empty while the service runs. It also
         * leaves the service alone while a session is running.
         */
        @JvmStatic
        fun stopUploadService() {
            val receiverRecordings = HttpPostService.sendingFiles.isEmpty()
            var isCacheEmpty = false
            val str = MediaType.sessionDirectory(true)
            // File.listFiles returns null for a missing or unreadable directory, so that case
            // leaves isCacheEmpty false and only the sendingFiles check can let the stop go ahead.
            val listFiles = File(str).listFiles()
            if (listFiles != null && listFiles.size == 0 && HttpPostService.isRunning) {
                isCacheEmpty = true
            }
            // Example: files still being sent and cached files on disk give false and false, so
            // the method returns here and the service keeps running.
            if (!receiverRecordings && !isCacheEmpty) {
                LogForest.tag("aa")
                return
            }
            // A running session can still produce data to upload, so this check comes before the
            // stop.
            if (ErrorReporter.sessionRunning) {
                return
            }
            LogForest.tag("aa")
            LogForest.tag("UXCamHelper")
            val context = AppContext.getCurrentApplicationContext()
            val intent = Intent(context, HttpPostService::class.java)
            AppContext.getCurrentApplicationContext().stopService(intent)
            // Lazy creation of the shared AppRoot, CursorHandler(4) and ScreenVideoHandler
            // singletons, in that order, because the handler needs the other two. The same block
            // repeats throughout this class wherever the config is read through the handler.
            try {
                if (ScreenVideoHandler.instance == null) {
                    if (AppRoot.instance == null) {
                        AppRoot.instance = AppRoot()
                    }
                    val root = AppRoot.instance!!
                    if (CursorHandler.instance == null) {
                        CursorHandler.instance = CursorHandler(4)
                    }
                    val cursorHandler = CursorHandler.instance!!
                    ScreenVideoHandler.instance = ScreenVideoHandler(root, cursorHandler)
                }
                val locator = ScreenVideoHandler.instance!!
                val sessionManager = locator.uxConfigRepository()
                // Only the empty-cache path can print the success line, and only with integration
                // logging on; the other branch reads the config and logs nothing.
                if (isCacheEmpty) {
                    if (sessionManager.getUXConfig().integrationLogging) {
                        Log.i("UXCam: Session", "UXCam 3.7.3[615] : session data sent successfully")
                    }
                } else {
                    sessionManager.getUXConfig()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Registers a view for masking with its gestures still recorded. The WeakReference lets
         * the view be collected even while the record stays in the list.
         */
        @JvmStatic
        fun addOcclusion(occludeView: View) {
            val viewRecord: ViewOcclusion = ViewRecord(true)
            viewRecord.view = WeakReference(occludeView)
            viewRecord.withoutGesture = false
            if (AppRoot.instance == null) {
                AppRoot.instance = AppRoot()
            }
            val root = AppRoot.instance!!
            // The record is added before the logging lookup, so a failure in the try block below
            // does not undo the registration.
            root.occlusionSettings.occludedViews.add(viewRecord)
            val message = "Occlusion has been set on $occludeView"
            try {
                if (ScreenVideoHandler.instance == null) {
                    if (AppRoot.instance == null) {
                        AppRoot.instance = AppRoot()
                    }
                    val currentRoot = AppRoot.instance!!
                    if (CursorHandler.instance == null) {
                        CursorHandler.instance = CursorHandler(4)
                    }
                    val cursorHandler = CursorHandler.instance!!
                    ScreenVideoHandler.instance = ScreenVideoHandler(currentRoot, cursorHandler)
                }
                val locator = ScreenVideoHandler.instance!!
                if (locator.uxConfigRepository().getUXConfig().integrationLogging) {
                    Log.i("UXCam: Occlusion", message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Reads a JSON array of [left, top, right, bottom] arrays, e.g. [[0,0,100,50]] adds
         * Rect(0,0,100,50), and adds each rectangle to the shared occluded-rect list. A malformed
         * entry throws a JSONException, which is caught; rectangles added before it stay.
         */
        @JvmStatic
        fun occludeRects(rects: JSONArray, maskAllTextInThisView: Boolean) {
            try {
                if (AppRoot.instance == null) {
                    AppRoot.instance = AppRoot()
                }
                val captureHelper = AppRoot.instance!!
                val contextInfo = captureHelper.occlusionSettings
                val length: Int = rects.length()
                var i = 0
                while (i < length) {
                    val coordinates: JSONArray = rects.getJSONArray(i)
                    val rect = Rect()
                    rect.left = coordinates.getInt(0)
                    rect.top = coordinates.getInt(1)
                    rect.right = coordinates.getInt(2)
                    rect.bottom = coordinates.getInt(3)
                    contextInfo.occludedRects.add(rect)
                    // Set inside the loop, so an empty array leaves the previous maskAllText value
                    // unchanged.
                    contextInfo.maskAllText = maskAllTextInThisView
                    i++
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        /**
         * Same flow as addOcclusion, except that withoutGesture is true on the record and the log
         * text differs.
         */
        @JvmStatic
        fun addOcclusionWithoutGesture(occludeView: View) {
            val viewRecord: ViewOcclusion = ViewRecord(true)
            viewRecord.view = WeakReference(occludeView)
            viewRecord.withoutGesture = true
            if (AppRoot.instance == null) {
                AppRoot.instance = AppRoot()
            }
            val root = AppRoot.instance!!
            root.occlusionSettings.occludedViews.add(viewRecord)
            val message = "Occlusion without gesture has been set on $occludeView"
            try {
                if (ScreenVideoHandler.instance == null) {
                    if (AppRoot.instance == null) {
                        AppRoot.instance = AppRoot()
                    }
                    val currentRoot = AppRoot.instance!!
                    if (CursorHandler.instance == null) {
                        CursorHandler.instance = CursorHandler(4)
                    }
                    val cursorHandler = CursorHandler.instance!!
                    ScreenVideoHandler.instance = ScreenVideoHandler(currentRoot, cursorHandler)
                }
                val locator = ScreenVideoHandler.instance!!
                if (locator.uxConfigRepository().getUXConfig().integrationLogging) {
                    Log.i("UXCam: Occlusion", message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Stores the opt-out choice, then cancels the current session or starts one, and logs an
         * optOutOverall event carrying the flag as text, e.g. "true".
         */
        @JvmStatic
        fun setOptOutOverall(optOut: Boolean) {
            val isOptedIn = !optOut
            sessionOptIn = isOptedIn
            E1_2.b()
            // With an application context, the choice goes to the opt_out preference. Without one,
            // it is kept in LimitsConfig.optOutState as 1 for opted out or 0 for opted in.
            if (AppContext.getCurrentApplicationContext() != null) {
                val appContext = AppContext.getCurrentApplicationContext()
                val sharedPreferences = appContext?.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
                sharedPreferences?.edit()?.putBoolean("opt_out", optOut)?.apply()
            } else if (optOut) {
                LimitsConfig.optOutState = 1
            } else {
                LimitsConfig.optOutState = 0
            }
            // Opting in always resets optOutState to 0, whichever branch ran above, and starts a
            // session only if none is running.
            if (optOut) {
                UXCam.cancelCurrentSession()
            } else {
                LimitsConfig.optOutState = 0
                if (!ErrorReporter.sessionRunning) {
                    UXCam.startNewSession()
                }
            }
            val map = HashMap<String, String>()
            val replace = "[ #event# ]".replace("#event#", "optOutOverall")
            map["optOut"] = "" + optOut
            ErrorReporter.logEvent(replace, map)
        }

        /**
         * Removes every occlusion record whose weakly held view matches this view, and logs once
         * for each removal.
         */
        @JvmStatic
        fun removeOcclusion(occludeView: View) {
            if (AppRoot.instance == null) {
                AppRoot.instance = AppRoot()
            }
            val root = AppRoot.instance!!
            val settings = root.occlusionSettings
            if (!settings.occludedViews.isEmpty()) {
                val iterator = settings.occludedViews.iterator()
                while (iterator.hasNext()) {
                    // Every entry is cast to ViewRecord, so a list entry of any other
                    // ViewOcclusion type would throw here.
                    val viewRecord = iterator.next() as ViewRecord
                    // If a record's view has already been garbage collected, get() returns null,
                    // the record never matches and it stays in the list.
                    if (viewRecord.view.get() == occludeView) {
                        // Removing through the iterator keeps the walk over the remaining entries valid.
                        iterator.remove()
                        val message = "Occlusion has been removed on $occludeView"
                        try {
                            if (ScreenVideoHandler.instance == null) {
                                if (AppRoot.instance == null) {
                                    AppRoot.instance = AppRoot()
                                }
                                val currentRoot = AppRoot.instance!!
                                if (CursorHandler.instance == null) {
                                    CursorHandler.instance = CursorHandler(4)
                                }
                                val cursorHandler = CursorHandler.instance!!
                                ScreenVideoHandler.instance = ScreenVideoHandler(currentRoot, cursorHandler)
                            }
                            val locator = ScreenVideoHandler.instance!!
                            if (locator.uxConfigRepository().getUXConfig().integrationLogging) {
                                Log.i("UXCam: Occlusion", message)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        /**
         * Adds a single LogTree(1) to LogForest on the first call; every later call does nothing.
         */
        @JvmStatic
        fun plantLogTree() {
            if (!loggerPlanted) {
                // The latch is set before planting, so if the guard below throws, the flag still
                // reads true and no retry happens.
                loggerPlanted = true
                val tree = LogTree(1)
                if (tree === LogForest.root) {
                    throw IllegalArgumentException("Cannot plant Timber into itself.")
                }
                val arrayList = LogForest.trees
                // The list and its array snapshot change together under the list's lock, so
                // treeArray always mirrors the list's contents.
                synchronized(arrayList) {
                    arrayList.add(tree)
                    LogForest.treeArray = arrayList.toArray(arrayOfNulls<LogTree>(arrayList.size))
                }
                LogForest.tag("UXCam")
            }
        }
    }

    /**
     * Leaves every slot null; the caller fills the slots directly, as buildStreamSettings and
     * buildAudioSettings expect.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * General form that fills all seven slots at once, e.g. for the get() factory roles, where
     * each slot's type must match what get() casts it to.
     */
    constructor(
        primary: Any?,
        secondary: Any?,
        tertiary: Any?,
        quaternary: Any?,
        quinary: Any?,
        senary: Any?,
        septenary: Any?,
        kind: Int
    ) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
        this.tertiary = tertiary
        this.quaternary = quaternary
        this.quinary = quinary
        this.senary = senary
        this.septenary = septenary
    }

    /**
     * Four HashMaps with capacity 16 and load factor 1.0 resize only when they grow past 16
     * entries, since the threshold is 16 × 1.0.
     */
    constructor() {
        kind = 8
        primary = AtomicBoolean()
        secondary = null
        tertiary = HashMap<Any?, Any?>(16, 1.0f)
        quaternary = HashMap<Any?, Any?>(16, 1.0f)
        quinary = HashMap<Any?, Any?>(16, 1.0f)
        senary = HashMap<Any?, Any?>(16, 1.0f)
        septenary = null
    }

    /**
     * Session-start role. primary and secondary feed startLegacy and prepareAppKey, tertiary feeds
     * the config methods and validatePreconditions, quaternary is unpacked by startSession, and
     * septenary is read by verifySession.
     */
    constructor(
        state: ActivityCallbacks?,
        application: Application?,
        configRepository: UXConfigRepository?,
        activityStartTasks: RecorderListener,
        helper: SharedHelper?,
        observer: SessionObserver?,
        requestHelper: SharedHelper?
    ) {
        kind = 7
        primary = state
        secondary = application
        tertiary = configRepository
        quaternary = activityStartTasks
        quinary = helper
        senary = observer
        septenary = requestHelper
    }

    /**
     * Role used by setUserIdentity, which reads the state, the Application and the ProxyHolder,
     * and by disableCrashHandling, which edits the config repository in quaternary.
     */
    constructor(
        state: ActivityCallbacks?,
        application: Application?,
        proxyHolder: ProxyHolder?,
        configRepository: UXConfigRepository?,
        setUpTimelineHelper: UXConfigRepository,
        timelineTracker: TimelineTracker?,
        eventsValidatorAndSaver: EventsValidatorAndSaver
    ) {
        kind = 6
        primary = state
        secondary = application
        tertiary = proxyHolder
        quaternary = configRepository
        quinary = setUpTimelineHelper
        senary = timelineTracker
        septenary = eventsValidatorAndSaver
    }

    /**
     * Segment role. The current index starts at -1 and the requested index at 0, so the first
     * segmentFor call for a track sees 0 > -1 and creates segment 0 from the first source.
     * TrackMap(null, null) starts with no segments.
     */
    constructor(sources: DataSources?, trackInfo: TrackInfo?, factory: PipelineFactory?) {
        kind = 2
        primary = sources
        secondary = trackInfo
        tertiary = factory
        quaternary = TaggedLogger("Segments", false)
        quinary = TrackMap(null, null)
        senary = TrackMap(-1, -1)
        septenary = TrackMap(0, 0)
    }

    /**
     * Overlay role. The layout is inflated with a null parent, so the view stays detached until it
     * is added to a window with the params kept in quaternary; tertiary holds a TextView from that
     * view.
     */
    constructor(context: Context) {
        kind = 0
        val params = WindowManager.LayoutParams()
        quaternary = params
        quinary = Rect()
        senary = IntArray(2)
        septenary = IntArray(2)
        primary = context
        val view = LayoutInflater.from(context).inflate(2131427355, null)
        secondary = view
        tertiary = view.findViewById<TextView>(2131230993)
        params.title = UXCamManager::class.java.simpleName
        params.packageName = context.packageName
        params.type = 1002
        params.width = -2
        params.height = -2
        params.format = -3
        params.windowAnimations = 2131886084
        params.flags = 24
    }

    /**
     * Binding role. tertiary collects request listeners, quaternary binding listeners and
     * septenary save-state listeners; the lifecycle is stored wrapped in a
     * HiddenLifecycleReference.
     */
    constructor(activity: HostActivity?, lifecycle: v_2) {
        kind = 5
        tertiary = HashSet<Any?>()
        quaternary = HashSet<Any?>()
        quinary = HashSet<Any?>()
        senary = HashSet<Any?>()
        HashSet<Any?>()
        septenary = HashSet<Any?>()
        primary = activity
        secondary = HiddenLifecycleReference(lifecycle)
    }

    /**
     * Lets each save-state listener that has not been removed add to the outgoing bundle. A
     * listener with a delegate sends a copy of the bundle through its remote proxy and merges the
     * reply back in; one without a delegate contributes its stored saved state instead.
     */
    @Suppress("UNCHECKED_CAST")
    fun saveState(bundle: Bundle) {
        for (listener in septenary as HashSet<SaveStateListener>) {
            if (listener.removed) {
                continue
            }
            val holder = listener.host.state
            val delegate = holder.delegate as RecorderListener?
            if (delegate != null) {
                try {
                    // Working on a copy leaves the caller's bundle untouched until the remote call
                    // has returned.
                    val copy = Bundle()
                    BundleUtils.copyInto(bundle, copy)
                    val proxy: x_2 = delegate.second as RemoteProxy
                    val parcel = proxy.F()
                    ParcelWriter.writeBundle(parcel, copy)
                    val reply = proxy.b(parcel, 7)
                    // A non-zero leading int in the reply means a bundle follows; with zero, the
                    // copy is merged back unchanged.
                    if (reply.readInt() != 0) {
                        copy.readFromParcel(reply)
                    }
                    // The reply parcel is recycled before the merge, after its contents have been
                    // read into the copy.
                    reply.recycle()
                    BundleUtils.copyInto(copy, bundle)
                    continue
                } catch (e: RemoteException) {
                    // A RemoteException ends the whole loop, so the listeners after the failing
                    // one never add their state.
                    throw WrappedException(e)
                }
            }
            val savedState = holder.savedState as Bundle?
            if (savedState != null) {
                // putAll overwrites keys already present, so on a clash the listener that comes
                // later in the set wins.
                bundle.putAll(savedState)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun removeBindingListener(listener: BindingListener) {
        (quaternary as HashSet<BindingListener>).remove(listener)
    }

    /**
     * Copies five fields onto the repository's current config, logs the enabled features, adds the
     * config's occlusion rules and starts a session with no activity, then clears the pending
     * flag. A NullPointerException anywhere in this sequence is only printed and skips the
     * remaining steps.
     */
    fun applyConfig(config: UXConfig) {
        try {
            val uxConfig = (tertiary as UXConfigRepository).getUXConfig()
            uxConfig.appKey = config.appKey
            uxConfig.automaticScreenNameTagging = config.automaticScreenNameTagging
            uxConfig.multiSessionRecord = config.multiSessionRecord
            uxConfig.crashHandling = config.crashHandling
            uxConfig.integrationLogging = config.integrationLogging
            logEnabledFeatures()
            if (AppRoot.instance == null) {
                AppRoot.instance = AppRoot()
            }
            val root = AppRoot.instance!!
            val settings = root.occlusionSettings
            for (item in config.occlusions) {
                val rule = item as OcclusionRule
                root.occlusionRepository.add(rule)
                // Matching is done by exact class name, so a subclass of that rule does not enable
                // the option.
                if (rule.javaClass.name == "com.uxcam.screenshot.model.UXCamAITextOcclusion" && !aiTextOcclusionEnabled) {
                    try {
                        if (AppRoot.instance == null) {
                            AppRoot.instance = AppRoot()
                        }
                        val currentRoot = AppRoot.instance!!
                        // checkNotNull throws IllegalStateException when the handler is absent;
                        // the catch keeps the flag false and the loop moves on to the next rule.
                        checkNotNull(currentRoot.aiTextOcclusion)
                        aiTextOcclusionEnabled = true
                    } catch (e: Exception) {
                        // Without a text occlusion handler the option stays off.
                    }
                }
            }
            // The session starts before settings.pending is cleared, so if startSession throws a
            // NullPointerException, pending keeps its previous value.
            startSession(null, false)
            settings.pending = false
            ErrorReporter.log(1, 1, "Integration log enabled")
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    /**
     * Same as applyConfig, but passes the activity on to startSession, leaves settings.pending
     * alone and logs no integration message.
     */
    fun applyConfigAndStart(config: UXConfig, activity: Activity?) {
        try {
            val uxConfig = (tertiary as UXConfigRepository).getUXConfig()
            uxConfig.appKey = config.appKey
            uxConfig.automaticScreenNameTagging = config.automaticScreenNameTagging
            uxConfig.multiSessionRecord = config.multiSessionRecord
            uxConfig.crashHandling = config.crashHandling
            uxConfig.integrationLogging = config.integrationLogging
            logEnabledFeatures()
            if (AppRoot.instance == null) {
                AppRoot.instance = AppRoot()
            }
            val root = AppRoot.instance!!
            for (item in config.occlusions) {
                val rule = item as OcclusionRule
                root.occlusionRepository.add(rule)
                if (rule.javaClass.name == "com.uxcam.screenshot.model.UXCamAITextOcclusion" && !aiTextOcclusionEnabled) {
                    try {
                        if (AppRoot.instance == null) {
                            AppRoot.instance = AppRoot()
                        }
                        val currentRoot = AppRoot.instance!!
                        checkNotNull(currentRoot.aiTextOcclusion)
                        aiTextOcclusionEnabled = true
                    } catch (e: Exception) {
                        // Without a text occlusion handler the option stays off.
                    }
                }
            }
            startSession(activity, false)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    /**
     * Starts tracking through the legacy lifecycle callbacks, once per ActivityCallbacks state.
     * The given activity is attached immediately unless the callbacks ask to skip the first
     * attach, and then StartupJob is launched on the main dispatcher.
     */
    fun startLegacy(context: Activity) {
        val state = primary as ActivityCallbacks
        // started guards the whole start, so a second call with the same state does nothing at
        // all.
        if (!state.started) {
            plantLogTree()
            state.started = true
            if (ScreenVideoHandler.instance == null) {
                if (AppRoot.instance == null) {
                    AppRoot.instance = AppRoot()
                }
                val root = AppRoot.instance!!
                if (CursorHandler.instance == null) {
                    CursorHandler.instance = CursorHandler(4)
                }
                val cursorHandler = CursorHandler.instance!!
                ScreenVideoHandler.instance = ScreenVideoHandler(root, cursorHandler)
            }
            val locator = ScreenVideoHandler.instance!!
            val proxyHolder = locator.proxyHolder()
            val helper = quinary as SharedHelper?
            val observer = senary as SessionObserver?
            val callbacks = LegacyLifecycleCallbacks(false, proxyHolder, state, helper, observer)
            state.lifecycleCallbacks = callbacks
            callbacks.activityTracker.track(context)
            if (callbacks.skipFirstAttach) {
                callbacks.skipFirstAttach = false
            } else {
                callbacks.attach(context)
            }
            callbacks.stopped = false
            // The callbacks receive only lifecycle events that happen after registration, which is
            // why the current activity is tracked and attached by hand just above.
            context.application.registerActivityLifecycleCallbacks(callbacks)
            CoroutineScope(Dispatchers.Main).launch(block = StartupJob(this, null))
        }
    }

    /**
     * Stores the config, runs the legacy start and then adds the config's occlusion rules. Any
     * exception, including a failed ArrayList cast, is only printed, so a failure in startLegacy
     * means no rules are added.
     */
    @Suppress("UNCHECKED_CAST")
    fun startWithConfig(context: Activity, config: UXConfig) {
        try {
            (tertiary as UXConfigRepository).updateConfig(config)
            if (AppRoot.instance == null) {
                AppRoot.instance = AppRoot()
            }
            startLegacy(context)
            for (rule in config.occlusions as ArrayList<OcclusionRule>) {
                if (AppRoot.instance == null) {
                    AppRoot.instance = AppRoot()
                }
                val root = AppRoot.instance!!
                root.occlusionRepository.add(rule)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sets only the app key before the legacy start and, unlike startWithConfig, lets exceptions
     * reach the caller.
     */
    fun startWithKey(context: Activity, appKey: String?) {
        (tertiary as UXConfigRepository).setAppKey(appKey)
        startLegacy(context)
    }

    /**
     * Logs a startUXCam event. On the first call for this state, it registers either
     * process-lifecycle or legacy callbacks, depending on whether the manifest declares the
     * process lifecycle initializer. On every call, it may resume recording for a new session and
     * attaches the current activity to the existing callbacks.
     */
    fun startSession(activity: Activity?, fromStartNewSession: Boolean) {
        plantLogTree()
        E1_2.b()
        val map = HashMap<String, String>()
        val event = "[ #event# ]".replace("#event#", "startUXCam")
        map["fromStartNewSession"] = "" + fromStartNewSession
        ErrorReporter.logEvent(event, map)
        LogForest.tag("startWithKeyCalled")
        // One RecorderListener packs the state, the helper and the observer into first, second and
        // third, and startSession takes all three from it.
        val startTasks = quaternary as RecorderListener
        val observer = startTasks.third as SessionObserver?
        val helper = startTasks.second as SharedHelper?
        val context = AppContext.getCurrentApplicationContext()
        // Fails when no application context is available, which stops the method before any state
        // changes.
        val application = context as Application
        val state = startTasks.first as ActivityCallbacks
        if (!state.started) {
            state.started = true
            LogForest.tag("UXCamStarterImpl")
            val hasActivity = activity != null
            var processLifecycleFound = false
            // Searches this app's own providers for the androidx startup provider, then checks
            // that provider's meta-data for the ProcessLifecycleInitializer key. The first match
            // ends the search.
            try {
                val packageManager = application.packageManager
                val packageName = application.packageName
                val providers = packageManager.getPackageInfo(packageName, 8).providers
                // providers is null when the manifest declares none, and that counts as not found.
                if (providers != null) {
                    for (info in providers) {
                        if (info.name == "androidx.startup.InitializationProvider") {
                            val name = info.name
                            val providerInfo = packageManager.getProviderInfo(ComponentName(packageName, name), 128)
                            val metaData = providerInfo.metaData
                            if (metaData != null && metaData.containsKey("androidx.lifecycle.ProcessLifecycleInitializer")) {
                                processLifecycleFound = true
                                break
                            }
                        }
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                processLifecycleFound = false
            }
            // When the initializer is found, ProcessLifecycleCallbacks get the handler's app
            // lifecycle and an ActivityStartJob runs on the main dispatcher. Otherwise a manifest
            // hint is logged, processLifecycleAvailable is cleared and LegacyLifecycleCallbacks
            // are registered without that job.
            if (processLifecycleFound) {
                ErrorReporter.registerStartTasks(startTasks)
                if (ScreenVideoHandler.instance == null) {
                    if (AppRoot.instance == null) {
                        AppRoot.instance = AppRoot()
                    }
                    val root = AppRoot.instance!!
                    if (CursorHandler.instance == null) {
                        CursorHandler.instance = CursorHandler(4)
                    }
                    val cursorHandler = CursorHandler.instance!!
                    ScreenVideoHandler.instance = ScreenVideoHandler(root, cursorHandler)
                }
                val locator = ScreenVideoHandler.instance!!
                val appLifecycle = locator.appLifecycle()
                val callbacks = ProcessLifecycleCallbacks(hasActivity, state, helper, observer, appLifecycle)
                state.lifecycleCallbacks = callbacks
                application.registerActivityLifecycleCallbacks(callbacks)
                CoroutineScope(Dispatchers.Main).launch(block = ActivityStartJob(startTasks, null))
            } else {
                LogForest.tag("UXCam")
                    .log("androidx.lifecycle.ProcessLifecycleInitializer not found, falling back to legacy approach. \nFor improved app lifecycle detection, Please ensure that you have:\n<provider\n    android:name=\"androidx.startup.InitializationProvider\"\n    android:authorities=\"\$\\{applicationId}.androidx-startup\"\n    tools:node=\"merge\" >\n    <meta-data \n        android:name=\"androidx.lifecycle.ProcessLifecycleInitializer\"\n        android:value=\"androidx.startup\"/>\n</provider>\nunder InitializationProvider in your AndroidManifest.xml")
                LogForest.tag("UXCam").log("UXCam 3.7.3[615] : session data sent successfully")
                ErrorReporter.registerStartTasks(startTasks)
                LimitsConfig.processLifecycleAvailable = false
                if (ScreenVideoHandler.instance == null) {
                    if (AppRoot.instance == null) {
                        AppRoot.instance = AppRoot()
                    }
                    val root = AppRoot.instance!!
                    if (CursorHandler.instance == null) {
                        CursorHandler.instance = CursorHandler(4)
                    }
                    val cursorHandler = CursorHandler.instance!!
                    ScreenVideoHandler.instance = ScreenVideoHandler(root, cursorHandler)
                }
                val locator = ScreenVideoHandler.instance!!
                val proxyHolder = locator.proxyHolder()
                val callbacks = LegacyLifecycleCallbacks(hasActivity, proxyHolder, state, helper, observer)
                state.lifecycleCallbacks = callbacks
                application.registerActivityLifecycleCallbacks(callbacks)
            }
        }
        // Falls back to the activity that AppContext holds when none was passed; the result can
        // still be null when no activity is current.
        val currentActivity: Activity? = activity ?: AppContext.currentActivity.get() as Activity?
        if (fromStartNewSession && (sessionOptIn || state.restartRequested)) {
            // Both this method and startLegacy set lifecycleCallbacks whenever they set started,
            // and this !! relies on that.
            val callbacks = state.lifecycleCallbacks!!
            if (callbacks.activeCount() > 0) {
                state.restartRequested = false
                startTasks.resume(currentActivity, true)
            } else {
                callbacks.runWhenActive(DeferredTask(startTasks, 18))
            }
        }
        // Having an activity clears the restart request even when fromStartNewSession is false, so
        // a later startNewSession call depends on sessionOptIn alone.
        if (currentActivity != null) {
            state.restartRequested = false
        }
        val callbacks = state.lifecycleCallbacks
        // The attach runs on every call, not only the first, so repeated starts attach the current
        // activity again.
        if (currentActivity != null && callbacks != null) {
            callbacks.attach(currentActivity)
        }
    }

    /**
     * Factory for two roles. Kind 3 builds a new EventUploader, resolving each provider in the
     * slots at call time. Any other kind builds video encoder settings from a mime type, a
     * timebase, a profile, a size, a dynamic range and an optional frame-rate range.
     */
    override fun get(): Any {
        return when (kind) {
            3 -> {
                // Each call reads the providers again and builds fresh clock and uptime sources,
                // so no uploader is cached in this class.
                val context = (primary as InstanceHolder).instance as Context?
                val backendLookup = (secondary as LazyProvider).get() as BackendLookup?
                val eventStorage = (tertiary as LazyProvider).get() as EventStorage?
                val workPlanner = (quaternary as CompositeProvider).get() as WorkPlanner?
                val executor = (quinary as LazyProvider).get() as Executor?
                val syncGuard = (senary as LazyProvider).get() as SyncGuard?
                val clock = ClockSource(0)
                val uptime = UptimeSource(29)
                val metricsStore = (septenary as LazyProvider).get() as MetricsStore?
                EventUploader(context, backendLookup, eventStorage, workPlanner, executor, syncGuard, clock, uptime, metricsStore)
            }
            else -> {
                // The optional expected frame-rate range in septenary is passed to the resolver
                // together with the profile; the resolver returns separate capture and encode
                // rates.
                val range = septenary as Range<*>?
                val videoProfile = tertiary as VideoProfile
                val frameRates = VideoConfigHelper.resolveFrameRates(videoProfile, range)
                val captureFrameRate = frameRates.capture
                val encodeFrameRate = frameRates.encode
                DebugLog.debug(
                    "VidEncVdPrflRslvr",
                    "Resolved VIDEO frame rates: Capture frame rate = " + captureFrameRate + "fps. Encode frame rate = " + encodeFrameRate + "fps."
                )
                DebugLog.debug("VidEncVdPrflRslvr", "Using resolved VIDEO bitrate from EncoderProfiles")
                val profileProxy = quinary as VideoProfileProxy
                val baseBitrate = profileProxy.baseBitrate
                val bitDepth = (senary as DynamicRangeSpec).bitDepth
                val size = quaternary as Size
                val width = size.width
                val height = size.height
                val baseHeight = profileProxy.baseHeight
                val frameRateRange = videoProfile.frameRateRange
                // scaleBitrate receives each target value next to the profile's base value: bit
                // depth, encode frame rate, width and height, plus the profile's frame-rate range.
                val bitrate = VideoConfigHelper.scaleBitrate(
                    baseBitrate,
                    bitDepth,
                    profileProxy.baseBitDepth,
                    frameRates.encode,
                    profileProxy.baseFrameRate,
                    width,
                    profileProxy.baseWidth,
                    height,
                    baseHeight,
                    frameRateRange
                )
                val mimeType = primary as String?
                val profile = profileProxy.profile
                val dataSpace = VideoConfigHelper.dataSpaceFor(profile, mimeType)
                val builder = VideoEncoderSettings.builder()
                builder.mimeType = mimeType
                val timebase = secondary as InputTimebase?
                if (timebase == null) {
                    throw NullPointerException("Null inputTimebase")
                }
                builder.inputTimebase = timebase
                builder.resolution = size
                builder.bitrate = bitrate
                builder.captureFrameRate = captureFrameRate
                builder.encodeFrameRate = encodeFrameRate
                builder.profile = profile
                builder.dataSpace = dataSpace
                builder.build()
            }
        }
    }

    /**
     * Throws unless every start precondition holds: HttpPostService is declared in the manifest,
     * the app key is non-null and non-empty, the required permissions are granted, and at least
     * 100 MB is free on the data partition.
     */
    fun validatePreconditions(application: Application?) {
        LogForest.tag("UXCamStarterImpl")
        val packageManager = application?.packageManager
        // failed starts true and takes preconditionFailed's value only after the storage check
        // passes, so low storage fails on its own even when everything else is fine.
        var failed = true
        var preconditionFailed = false
        // With no package manager, e.g. when the application is null, the service check is skipped
        // rather than counted as a failure.
        if (packageManager != null) {
            try {
                packageManager.getServiceInfo(
                    ComponentName(application!!.packageName, HttpPostService::class.java.name),
                    4
                )
                preconditionFailed = false
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                LogForest.tag("UXCam 3.7.3[615]").log("HttpPostService service not included in project's manifest")
                preconditionFailed = true
            }
        }
        val configRepository = tertiary as UXConfigRepository
        if (configRepository.getUXConfig().appKey != null) {
            val appKey = configRepository.getUXConfig().appKey
            if (appKey.length == 0) {
                preconditionFailed = true
            }
        } else {
            preconditionFailed = true
        }
        try {
            if (!AppContext.hasPermissions(AppContext.requiredPermissions)) {
                preconditionFailed = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            preconditionFailed = true
        }
        val dataDirectory = Environment.getDataDirectory()
        val statFs = StatFs(dataDirectory.path)
        val blockSizeLong = statFs.blockSizeLong
        // Free space in MB is availableBlocks × blockSize ÷ 1048576. For example, 20000 blocks of
        // 4096 bytes give 81920000 ÷ 1048576 = 78.1 MB, which is below 100, so validation fails.
        if (statFs.availableBlocksLong * blockSizeLong / 1048576.0f < 100.0f) {
            LogForest.tag("UXCam 3.7.3[615]").log("Unable to start session due to lack of storage")
        } else {
            failed = preconditionFailed
        }
        if (failed) {
            throw Exception("Pre-Condition validation failed")
        }
    }

    /**
     * Checks the identity, then either stores it or, when it differs from the stored id while a
     * session is running, starts a new session under it.
     */
    fun setUserIdentity(userIdentity: String?) {
        var identity = userIdentity
        // A null identity, one that is blank after trimming characters up to space, or one longer
        // than 255 characters is logged as a warning and replaced by null. For example, three
        // spaces or a 256-character id both become null.
        if (identity != null && !TextUtils.isEmpty(identity.trim { it <= ' ' })) {
            if (identity.length > 255) {
                val warning = String.format("[ WARNING ] User identity must not be %s.", "greater than 255 characters")
                System.out.printf("UXCam: %s%n", warning)
                val map = HashMap<String, String>()
                val event = "[ #event# ]".replace("#event#", warning)
                map["site_of_error"] = "aa"
                ErrorReporter.logWarning(event, map)
                identity = null
            }
        } else {
            val warning = String.format("[ WARNING ] User identity must not be %s.", "null or empty")
            System.out.printf("UXCam: %s%n", warning)
            val map = HashMap<String, String>()
            val event = "[ #event# ]".replace("#event#", warning)
            map["site_of_error"] = "aa"
            ErrorReporter.logWarning(event, map)
            identity = null
        }
        val container = primary as ActivityCallbacks
        val userId = container.user
        val context: Context? = secondary as Application?
        if (context != null) {
            val storedId = userId.first as String?
            if (storedId != null && identity != null && identity != storedId) {
                if (ErrorReporter.sessionRunning) {
                    // The new user record links the previous record through third and starts with
                    // an empty map in second.
                    val newUser = RecorderListener(7)
                    newUser.second = HashMap<Any?, Any?>()
                    newUser.first = identity
                    container.user = newUser
                    newUser.third = userId
                    val proxyHolder = tertiary as ProxyHolder
                    (proxyHolder.callbacks as ActivityCallbacks).restartRequested = true
                    sessionOptIn = false
                    val appContext = AppContext.getCurrentApplicationContext()
                    proxyHolder.prepareNewSession(appContext)
                    UXCam.startNewSession()
                }
            } else {
                // Reached when no id is stored, the new identity is null or the same id is given
                // again. The value is written to the user_id preference even when it is null after
                // a rejected input.
                userId.first = identity
                val sharedPreferences = context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
                val storedIdentity = userId.first as String?
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putString("user_id", storedIdentity).apply()
                }
                container.user = userId
            }
        } else {
            // Without an Application, only the in-memory user record changes.
            userId.first = identity
            container.user = userId
        }
    }

    /**
     * Takes effect only before plantLogTree has run. After that, an error is logged and crash
     * handling stays as configured.
     */
    fun disableCrashHandling(disabled: Boolean) {
        if (loggerPlanted) {
            val map = HashMap<String, String>()
            map["with"] = "disabled = $disabled"
            map["reason"] = "invoked .disableCrashHandling() method too late."
            map["result"] = "crashes are logged"
            ErrorReporter.logError("[ TOGGLE ERROR ] Crash Handler", map)
            return
        }
        val configRepository = quaternary as UXConfigRepository
        // When the repository holds no config yet, one is built first so the flag has somewhere to
        // be stored.
        if (configRepository.data as UXConfig? == null) {
            configRepository.data = UXConfigBuilder("").build()
        }
        val config = configRepository.data as UXConfig
        config.crashHandling = !disabled
    }

    /**
     * The listener set keeps one entry per listener, so adding the same listener twice has no
     * further effect.
     */
    @Suppress("UNCHECKED_CAST")
    override fun addBindingListener(listener: BindingListener) {
        (quaternary as HashSet<BindingListener>).add(listener)
    }

    @Suppress("UNCHECKED_CAST")
    override fun addRequestListener(listener: RequestListener) {
        (tertiary as HashSet<RequestListener>).add(listener)
    }

    /**
     * Clears the active key and then verifies the app key. Online, it builds the request from
     * device data and stored counters, then submits a CodecsHolder task unless stored verify
     * limits are reached. Offline, it builds the same parameters as a map and calls the
     * verification client directly.
     */
    fun verifySession(appKey: String) {
        LimitsConfig.activeKey = null
        val application = secondary as Application
        val online = BundleUtils.isNetworkAvailable(application)
        val helper = septenary as SharedHelper?
        val configRepository = tertiary as UXConfigRepository
        if (online) {
            val clock = ClockSource(28)
            val requestRepository = UXConfigRepository(application, helper, configRepository)
            val validatorConfig = UXConfigRepository(24)
            val validator = EventsValidatorAndSaver(validatorConfig, 18)
            val startTasks = RecorderListener(application, requestRepository, validator, clock)
            val requestHelper = SharedHelper()
            val requestData = requestRepository.data as JSONObject?
            val state = ErrorReporter.locator().sessionState()
            val sessionRepository = ErrorReporter.locator().sessionRepository()
            val request = VerificationRequest(application, requestData, state, sessionRepository, requestHelper)
            val client = VerificationClient(application, request)
            val params = JSONObject()
            params.put("appKey", appKey)
            params.put("appVersion", AppContext.versionInfo(application).first)
            val buildIdentifier = LimitsConfig.buildIdentifier
            // A null or empty build identifier falls back to the application's package name; the
            // offline branch uses the same rule.
            params.put(
                "buildIdentifier",
                if (buildIdentifier == null || buildIdentifier.isEmpty()) application.applicationInfo.packageName else buildIdentifier
            )
            params.put("deviceId", DeviceUtils.generateUniqueId(application))
            params.put("deviceModelName", Build.MODEL)
            params.put("deviceType", if (DeviceUtils.isTablet(application)) "Tablet" else "Phone")
            params.put("environment", SharedHelper.environment(application))
            params.put("osVersion", Build.VERSION.RELEASE)
            params.put("platform", "android")
            params.put("sdkVersion", "3.7.3")
            params.put("sdkVersionNumber", "615")
            // Both counters read 0 when the preference file or the key is absent.
            val sessionPreferences = application.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
            params.put(
                "sessionsRecordedOnDevice",
                if (sessionPreferences == null) 0 else sessionPreferences.getInt("recorded_session_count", 0)
            )
            val videoPreferences = application.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
            params.put(
                "videosRecordedOnDevice",
                if (videoPreferences == null) 0 else videoPreferences.getInt("recorded_video_count", 0)
            )
            val message = "Session Verification for Application key initiated with Request Parameters: $params"
            try {
                if (ScreenVideoHandler.instance == null) {
                    if (AppRoot.instance == null) {
                        AppRoot.instance = AppRoot()
                    }
                    val root = AppRoot.instance!!
                    if (CursorHandler.instance == null) {
                        CursorHandler.instance = CursorHandler(4)
                    }
                    val cursorHandler = CursorHandler.instance!!
                    ScreenVideoHandler.instance = ScreenVideoHandler(root, cursorHandler)
                }
                val locator = ScreenVideoHandler.instance!!
                if (locator.uxConfigRepository().getUXConfig().integrationLogging) {
                    Log.i("UXCam: Verify", message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (ScreenVideoHandler.instance == null) {
                if (AppRoot.instance == null) {
                    AppRoot.instance = AppRoot()
                }
                val root = AppRoot.instance!!
                if (CursorHandler.instance == null) {
                    CursorHandler.instance = CursorHandler(4)
                }
                val cursorHandler = CursorHandler.instance!!
                ScreenVideoHandler.instance = ScreenVideoHandler(root, cursorHandler)
            }
            val locator = ScreenVideoHandler.instance!!
            val sessionState = locator.sessionState()
            if (ScreenVideoHandler.instance == null) {
                if (AppRoot.instance == null) {
                    AppRoot.instance = AppRoot()
                }
                val root = AppRoot.instance!!
                if (CursorHandler.instance == null) {
                    CursorHandler.instance = CursorHandler(4)
                }
                val cursorHandler = CursorHandler.instance!!
                ScreenVideoHandler.instance = ScreenVideoHandler(root, cursorHandler)
            }
            val currentLocator = ScreenVideoHandler.instance!!
            // The handler's validator is created on first use and then reused by every later
            // verification.
            if (currentLocator.eventsValidatorAndSaver == null) {
                currentLocator.eventsValidatorAndSaver = EventsValidatorAndSaver(21)
            }
            val validatorAndSaver = currentLocator.eventsValidatorAndSaver!!
            var limitReached: Boolean
            try {
                val settingsPreferences = application.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
                // Stored settings are kept per app key under "settings_" plus the key's hashCode;
                // the hash can be negative, e.g. "settings_-42".
                val settingsKey = "settings_" + appKey.hashCode()
                val settings: String? = if (settingsPreferences == null) {
                    ""
                } else {
                    settingsPreferences.getString(settingsKey, null)
                }
                // No stored settings, no verifyLimits object, or JSON that fails to parse all
                // count as limit not reached, so verification proceeds.
                if (settings != null) {
                    val verifyLimits = JSONObject(settings).optJSONObject("verifyLimits")
                    limitReached = if (verifyLimits != null) {
                        SharedHelper.isLimitReached(application, verifyLimits)
                    } else {
                        false
                    }
                } else {
                    limitReached = false
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                limitReached = false
            }
            // When the limit is reached nothing is submitted, and both in-progress flags keep
            // their earlier values.
            if (!limitReached) {
                // Both flags are raised before the submit, so they read true for the whole time
                // the task is pending.
                ErrorReporter.verificationInProgress = true
                sessionState.verificationInProgress = true
                startTasks.submit(CodecsHolder(application, appKey, request, client, sessionState, validatorAndSaver), appKey, null)
            }
        } else {
            // The offline path builds its parameters from the same sources as the online branch,
            // but as a map instead of successive JSONObject puts.
            configRepository.getUXConfig()
            val environment = SharedHelper.environment(application)
            val sessionPreferences = application.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
            val sessionCount = if (sessionPreferences == null) 0 else sessionPreferences.getInt("recorded_session_count", 0)
            val videoPreferences = application.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
            val videoCount = if (videoPreferences == null) 0 else videoPreferences.getInt("recorded_video_count", 0)
            val deviceId = DeviceUtils.generateUniqueId(application)
            var buildIdentifier = LimitsConfig.buildIdentifier
            if (buildIdentifier == null || buildIdentifier.isEmpty()) {
                buildIdentifier = application.applicationInfo.packageName
            }
            val deviceType = if (DeviceUtils.isTablet(application)) "Tablet" else "Phone"
            val appVersion = AppContext.versionInfo(application).first as String
            val osVersion = Build.VERSION.RELEASE
            val model = Build.MODEL
            val map = mapOf<String, Any>(
                "buildIdentifier" to buildIdentifier!!,
                "deviceId" to deviceId,
                "osVersion" to osVersion,
                "platform" to "android",
                "deviceType" to deviceType,
                "deviceModelName" to model,
                "appVersion" to appVersion,
                "sdkVersion" to "3.7.3",
                "sdkVersionNumber" to "615",
                "sessionsRecordedOnDevice" to sessionCount,
                "videosRecordedOnDevice" to videoCount,
                "environment" to environment.toString()
            )
            val params = JSONObject(map)
            val clientBuilder = HttpClientBuilder()
            HttpClient(clientBuilder)
            val requestHelper = SharedHelper()
            val state = ErrorReporter.locator().sessionState()
            val sessionRepository = ErrorReporter.locator().sessionRepository()
            val request = VerificationRequest(application, params, state, sessionRepository, requestHelper)
            val client = VerificationClient(application, request)
            // Offline, verify runs right away, with no limit check and no in-progress flags.
            client.verify(appKey)
        }
    }

    /**
     * Builds StreamSettings only when every required slot is set; senary, the capture options, is
     * optional. All missing names are collected first, e.g. primary and quaternary both null give
     * "Missing required properties: resolution sessionType".
     */
    fun buildStreamSettings(): StreamSettings {
        var missingPropertyName = ""
        if (this.primary == null) {
            missingPropertyName = " resolution"
        }
        if (this.secondary == null) {
            missingPropertyName = missingPropertyName + " originalConfiguredResolution"
        }
        if (this.tertiary == null) {
            missingPropertyName = missingPropertyName + " dynamicRange"
        }
        if (this.quaternary == null) {
            missingPropertyName = missingPropertyName + " sessionType"
        }
        if (this.quinary == null) {
            missingPropertyName = missingPropertyName + " expectedFrameRateRange"
        }
        if (this.septenary == null) {
            missingPropertyName = missingPropertyName + " zslDisabled"
        }
        if (missingPropertyName.isEmpty()) {
            return StreamSettings(
                primary as Size?,
                secondary as Size?,
                tertiary as DynamicRangeSpec?,
                quaternary as Int?,
                quinary as Range<*>?,
                senary as CaptureOptions?,
                septenary as Boolean?
            )
        }
        throw IllegalStateException("Missing required properties:$missingPropertyName")
    }

    /**
     * Builds audio encoder settings; secondary, the profile, is optional and every other slot is
     * required. Missing names are reported together, as in buildStreamSettings.
     */
    fun buildAudioSettings(): AudioEncoderSettings {
        var missingPropertyName = ""
        if (this.primary == null) {
            missingPropertyName = " mimeType"
        }
        if (this.tertiary == null) {
            missingPropertyName = missingPropertyName + " inputTimebase"
        }
        if (this.quaternary == null) {
            missingPropertyName = missingPropertyName + " bitrate"
        }
        if (this.quinary == null) {
            missingPropertyName = missingPropertyName + " captureSampleRate"
        }
        if (this.senary == null) {
            missingPropertyName = missingPropertyName + " encodeSampleRate"
        }
        if (this.septenary == null) {
            missingPropertyName = missingPropertyName + " channelCount"
        }
        if (missingPropertyName.isEmpty()) {
            val mimeType = primary as String?
            val profile = secondary as Int?
            val settings = AudioEncoderSettings(
                mimeType,
                profile,
                tertiary as InputTimebase?,
                quaternary as Int?,
                quinary as Int?,
                senary as Int?,
                septenary as Int?
            )
            // Checked after construction and only for the AAC mime type. A profile of -1 is
            // rejected, e.g. "audio/mp4a-latm" with -1 throws, while a null profile passes.
            if (Objects.equals(mimeType, "audio/mp4a-latm") && profile == -1) {
                throw IllegalArgumentException("Encoder mime set to AAC, but no AAC profile was provided.")
            }
            return settings
        }
        throw IllegalStateException("Missing required properties:$missingPropertyName")
    }

    /**
     * Prints one info line per enabled feature of the repository config, each only when
     * integration logging is on and compareLogLevel(1) returns 0. The improved-capture line has no
     * feature check, and each lookup failure is caught separately so the other lines still print.
     */
    fun logEnabledFeatures() {
        val uxConfig = (tertiary as UXConfigRepository).getUXConfig()
        if (uxConfig.automaticScreenNameTagging) {
            try {
                if (ScreenVideoHandler.instance == null) {
                    if (AppRoot.instance == null) {
                        AppRoot.instance = AppRoot()
                    }
                    val appRoot = AppRoot.instance!!
                    if (CursorHandler.instance == null) {
                        CursorHandler.instance = CursorHandler(4)
                    }
                    val cursorService = CursorHandler.instance!!
                    ScreenVideoHandler.instance = ScreenVideoHandler(appRoot, cursorService)
                }
                val videoHandler = ScreenVideoHandler.instance!!
                if (videoHandler.uxConfigRepository().getUXConfig().integrationLogging && ErrorReporter.compareLogLevel(1) == 0) {
                    Log.i("UXCam:", "AutomaticScreenNameTagging has been enabled.")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // multiSessionRecord is an int, and only the value 1 counts as enabled here.
        if (uxConfig.multiSessionRecord == 1) {
            try {
                if (ScreenVideoHandler.instance == null) {
                    if (AppRoot.instance == null) {
                        AppRoot.instance = AppRoot()
                    }
                    val appRoot = AppRoot.instance!!
                    if (CursorHandler.instance == null) {
                        CursorHandler.instance = CursorHandler(4)
                    }
                    val cursorService = CursorHandler.instance!!
                    ScreenVideoHandler.instance = ScreenVideoHandler(appRoot, cursorService)
                }
                val videoHandler = ScreenVideoHandler.instance!!
                if (videoHandler.uxConfigRepository().getUXConfig().integrationLogging && ErrorReporter.compareLogLevel(1) == 0) {
                    Log.i("UXCam:", "MultiSessionRecord has been enabled.")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (uxConfig.crashHandling) {
            try {
                if (ScreenVideoHandler.instance == null) {
                    if (AppRoot.instance == null) {
                        AppRoot.instance = AppRoot()
                    }
                    val appRoot = AppRoot.instance!!
                    if (CursorHandler.instance == null) {
                        CursorHandler.instance = CursorHandler(4)
                    }
                    val cursorService = CursorHandler.instance!!
                    ScreenVideoHandler.instance = ScreenVideoHandler(appRoot, cursorService)
                }
                val videoHandler = ScreenVideoHandler.instance!!
                if (videoHandler.uxConfigRepository().getUXConfig().integrationLogging && ErrorReporter.compareLogLevel(1) == 0) {
                    Log.i("UXCam:", "CrashHandling has been enabled.")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            if (ScreenVideoHandler.instance == null) {
                if (AppRoot.instance == null) {
                    AppRoot.instance = AppRoot()
                }
                val appRoot = AppRoot.instance!!
                if (CursorHandler.instance == null) {
                    CursorHandler.instance = CursorHandler(4)
                }
                val cursorService = CursorHandler.instance!!
                ScreenVideoHandler.instance = ScreenVideoHandler(appRoot, cursorService)
            }
            val videoHandler = ScreenVideoHandler.instance!!
            if (videoHandler.uxConfigRepository().getUXConfig().integrationLogging && ErrorReporter.compareLogLevel(1) == 0) {
                Log.i("UXCam:", "ImprovedScreenCapture has been enabled.")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Null and empty occlusion lists both skip this line.
        val occlusions = uxConfig.occlusions
        if (occlusions != null && !occlusions.isEmpty()) {
            try {
                if (ScreenVideoHandler.instance == null) {
                    if (AppRoot.instance == null) {
                        AppRoot.instance = AppRoot()
                    }
                    val appRoot = AppRoot.instance!!
                    if (CursorHandler.instance == null) {
                        CursorHandler.instance = CursorHandler(4)
                    }
                    val cursorService = CursorHandler.instance!!
                    ScreenVideoHandler.instance = ScreenVideoHandler(appRoot, cursorService)
                }
                val videoHandler = ScreenVideoHandler.instance!!
                if (videoHandler.uxConfigRepository().getUXConfig().integrationLogging && ErrorReporter.compareLogLevel(1) == 0) {
                    Log.i("UXCam:", "Occlusion has been enabled.")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Releases every step of the segment's pipeline and releases the track on its source if that
     * track is active. It then sets the requested index to the segment's index plus one, so the
     * next segmentFor call moves on to the following source.
     */
    @Suppress("UNCHECKED_CAST")
    fun releaseSegment(segment: Segment) {
        for (step in segment.pipeline.steps as List<Step>) {
            step.release()
        }
        val sources = primary as DataSources
        val type = segment.type
        val list = sources.sourcesOf(type)
        var index = segment.index
        val source = list.get(index) as DataSource
        if (((secondary as TrackInfo).active as TrackMap).has(type)) {
            source.releaseTrack(type)
        }
        // Example: releasing audio segment 0 sets the requested audio index to 1, while the
        // current index stays 0 until segmentFor creates segment 1.
        index++
        (septenary as TrackMap).set(type, index)
    }

    /**
     * Fills in a missing app key from the uxcam_app_key manifest meta-data. An Int value becomes
     * its decimal text, a String is used as is and any other type gives null. A lookup failure,
     * including absent meta-data, stores "" instead, which validatePreconditions rejects by its
     * length check.
     */
    fun prepareAppKey() {
        val configRepository = tertiary as UXConfigRepository
        if (configRepository.getUXConfig().appKey == null) {
            val context: Context = secondary as Application
            var appKey: String?
            try {
                val value = context.packageManager.getApplicationInfo(context.packageName, 128).metaData
                    .get("uxcam_app_key")
                appKey = if (value is Int) value.toString() else if (value is String) value else null
            } catch (e: Exception) {
                e.printStackTrace()
                appKey = ""
            }
            configRepository.setAppKey(appKey)
        }
        val state = primary as ActivityCallbacks
        // A state value of 2 is reset to 0; every other value is left as it is.
        if (state.state == 2) {
            state.state = 0
        }
        LogForest.tag("UXCamStarterImpl")
        configRepository.getUXConfig()
    }

    /**
     * Reports whether a track has more data. It returns false when the track has no sources and
     * true before any segment exists. Otherwise it returns true while the current segment can
     * advance or while a later source exists, e.g. segment 1 of three sources gives true even when
     * exhausted.
     */
    fun hasNext(type: TrackType): Boolean {
        val sources = primary as DataSources
        val hasSources = sources.has(type)
        if (!hasSources) {
            return false
        }
        val segments = quinary as TrackMap
        // The verbose line is built and logged before the decision, on every call for a track that
        // has sources.
        val builder = StringBuilder("hasNext(").append(type).append("): segment=")
        val withSegment = builder.append(TrackLookup.find(segments, type)).append(" lastIndex=")
        val list = TrackLookup.find(sources, type) as List<*>?
        val withIndex = withSegment.append(list?.lastIndex).append(" canAdvance=")
        val current = TrackLookup.find(segments, type) as Segment?
        val message = withIndex.append(current?.canAdvance()).toString()
        (quaternary as TaggedLogger).verbose(message)
        val segment = TrackLookup.find(segments, type) as Segment? ?: return true
        // A segment whose track has no source list counts as finished.
        val lastIndex = (TrackLookup.find(sources, type) as List<*>?)?.lastIndex ?: return false
        return segment.canAdvance() || segment.index < lastIndex
    }

    /**
     * Compares the requested index (septenary) with the current one (senary). If requested is
     * higher, a segment is built from that source; if they are equal, the live segment is reused
     * while it can advance, or else released and replaced.
     */
    @Suppress("UNCHECKED_CAST")
    fun segmentFor(type: TrackType): Segment? {
        val currentIndexes = senary as TrackMap
        val current = (currentIndexes.get(type) as Number).toInt()
        val requested = ((septenary as TrackMap).get(type) as Number).toInt()
        // The requested index must never be below the current one; if it is, this throws instead
        // of returning a segment.
        if (requested < current) {
            val message = "Requested index $requested smaller than $current."
            throw IllegalStateException(message)
        }
        val segments = quinary as TrackMap
        val segment: Segment?
        if (requested > current) {
            val sources = primary as DataSources
            // Past the end of the source list, e.g. requested 2 with two sources, the result is
            // null and the current index stays unchanged.
            val source = sources.sourcesOf(type).getOrNull(requested) as DataSource?
            if (source == null) {
                segment = null
            } else {
                val message = "tryCreateSegment($type, $requested): created!"
                (quaternary as TaggedLogger).info(message)
                val trackInfo = secondary as TrackInfo
                val active = trackInfo.active as TrackMap
                if (active.has(type)) {
                    source.selectTrack(type)
                    // The other track is video for ordinal 0 and audio for ordinal 1; any other
                    // ordinal throws.
                    val other = when (type.ordinal) {
                        0 -> TrackType.VIDEO
                        1 -> TrackType.AUDIO
                        else -> throw WrappedException()
                    }
                    // A source that also serves the other track is selected for it as well.
                    if (active.has(other) && sources.sourcesOf(other).any { it === source }) {
                        source.selectTrack(other)
                    }
                }
                // The current index catches up with the requested one only after a source exists,
                // which keeps the two maps equal while a segment is live.
                currentIndexes.set(type, requested)
                val status = (trackInfo.status as TrackMap).get(type) as TrackStatus
                val format = (trackInfo.outputFormats as TrackMap).get(type) as MediaFormat
                val factory = tertiary as PipelineFactory
                val engine = factory.engine as TranscodeEngine
                val pipelineMessage = "createPipeline($type, $requested, $status), format=$format"
                engine.logger.log(2, null, pipelineMessage)
                val timers = engine.timers
                val cache = timers.cache as LinkedHashMap<Any?, Any?>
                // Timers are cached per (track, index) pair, so building the pipeline again for
                // the same source reuses its interpolator.
                val key = Pair(type, requested)
                var cached = cache.get(key)
                if (cached == null) {
                    cached = IndexedTimer(requested, timers, type)
                    cache.put(key, cached)
                }
                val timer = cached as Interpolator
                val trackSources = engine.dataSources.sourcesOf(type)
                val trackSource = trackSources.get(requested) as DataSource
                val callback = SourceCallback(engine, type, 1)
                val trackedSource = TrackedSource(trackSource, callback)
                val indexProvider = SourceIndexProvider(requested, trackSources)
                val chain = CompositeProvider(engine.interpolator, indexProvider)
                val empty = EmptyStepsFactory.instance
                val pipeline: Pipeline
                // The status ordinal picks the steps: 0 and 1 give an empty pipeline, 2 uses
                // pass-through steps and 3 uses audio or video steps chosen by track ordinal. Any
                // other status throws.
                when (status.ordinal) {
                    0 -> pipeline = Pipeline("Empty", (empty.invoke() as StepChain).steps)
                    1 -> pipeline = Pipeline("Empty", (empty.invoke() as StepChain).steps)
                    2 -> {
                        val name = "PassThrough($type)"
                        val steps = PassThroughStepsFactory(trackedSource, type, timer, chain)
                        pipeline = Pipeline(name, (steps.invoke() as StepChain).steps)
                    }
                    3 -> {
                        val codecs = engine.codecs
                        val stretcher = engine.stretcher
                        val resampler = engine.resampler
                        pipeline = when (type.ordinal) {
                            0 -> {
                                val steps = AudioStepsFactory(trackedSource, timer, stretcher, resampler, format, codecs, chain)
                                Pipeline("Audio", (steps.invoke() as StepChain).steps)
                            }
                            1 -> {
                                val steps = VideoStepsFactory(trackedSource, timer, format, codecs, chain)
                                Pipeline("Video", (steps.invoke() as StepChain).steps)
                            }
                            else -> throw WrappedException()
                        }
                    }
                    else -> throw WrappedException()
                }
                segment = Segment(type, requested, pipeline)
                segments.set(type, segment)
            }
        } else if ((segments.get(type) as Segment).canAdvance()) {
            segment = segments.get(type) as Segment
        } else {
            releaseSegment(segments.get(type) as Segment)
            segment = segmentFor(type)
        }
        return segment
    }
}
