/*
 * Adapts one object to many unrelated callback interfaces: each instance holds a target and an
 * integer kind, and each interface method casts the target to the type that method expects before
 * delegating or acting on it. The kind is read only by the methods that branch on it (accept,
 * createInstance, handleResult, handleCall and run); the other methods assume the constructor was
 * given a matching target and throw ClassCastException otherwise. The largest paths are
 * handleCall, which builds one object per kind and registers it in an instance manager under a
 * caller-given identifier before replying, and applyWindowInsets, which records cutout and
 * system-bar insets on a SurfaceOwner to derive a horizontal offset. No mutable state lives here
 * beyond target and kind.
 */
package camera.bridge

import android.content.Context
import android.graphics.Bitmap
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.util.Log
import android.util.Pair
import android.util.Range
import android.util.Size
import android.view.Display
import android.view.View
import android.view.WindowManager
import app.analytics.TaskRunner
import app.context.AppContext
import app.log.EncoderConfig
import app.log.ErrorReporter
import app.log.LogCallback
import audio.AudioInput
import bars.SurfaceOwner
import cameracore.CameraInfoHolder
import camerax.ActionOwner
import camerax.ActionProxy
import camerax.ApiHost
import camerax.CallbackDispatcher
import camerax.ChannelError
import camerax.PreferredSizeFilter
import camerax.ReferenceHandle
import camerax.ResultCallback
import camerax.SessionOwner
import camerax.SessionProxy
import capture.BitmapConsumer
import channel.CursorHandler
import com.google.android.gms.internal.measurement.L1_2
import concurrent.CompleterResolver
import concurrent.CompletionCallback
import cutout.CutoutCompat
import errors.ErrorLists
import functions.Mapper
import insets.InsetsListener
import insets.InsetsSnapshot
import insets.RootInsets
import insets.ViewInsets
import io.sentry.Hint
import io.sentry.ILogger
import io.sentry.IScope
import io.sentry.ScopeCallback
import io.sentry.SentryOptions
import io.sentry.SentryReplayEvent
import io.sentry.android.core.internal.gestures.SentryGestureListener
import io.sentry.android.replay.capture.BufferCaptureStrategy
import io.sentry.android.replay.capture.SessionCaptureStrategy
import io.sentry.flutter.SentryFlutter
import io.sentry.util.HintUtils
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import kotlin.math.max
import messages.MessageListener
import messages.ReplyListener
import metering.DisplayPointFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import reflection.ReflectionSupport
import resolution.ImageCaptureConfig
import resolution.ImageCaptureHolder
import resolution.ImageCaptureMode
import results.ResultHandler
import results.ResultHolder
import screenshot.BitmapCallback
import tasks.CompletionListener
import tasks.TaskResult
import util.CollectionUtils
import video.RecordingLookup

// One implementation of many callback interfaces; kind selects which behaviour applies to target.
class DispatchingCallback(
    val target: Any?,
    val kind: Int,
) : ObjectFactory,
    InsetsListener,
    LogCallback,
    BitmapCallback,
    ReplyListener,
    MessageListener,
    CompleterResolver,
    CompletionListener,
    Mapper,
    ScopeCallback,
    SentryOptions.BeforeSendReplayCallback,
    HintUtils.SentryHintFallback {

    /**
     * Fixes kind at 4 with the consumer as target, so onBitmapReady can cast the target back to
     * BitmapConsumer.
     */
    constructor(consumer: BitmapConsumer, extra: Long) : this(consumer, 4)

    /**
     * Requires a two-level wrapping: this instance's target must itself be a DispatchingCallback
     * whose own target is the ResultCallback that gets bound to the dispatcher.
     */
    fun attachHandler(callbackDispatcher: ApiHost) {
        val camera = target as DispatchingCallback
        CallbackDispatcher.bind(callbackDispatcher, camera.target as ResultCallback)
    }

    /**
     * Kind 28 treats the target as an ILogger; every other kind treats it as a nullable consumer,
     * and both forward the object and class unchanged.
     */
    override fun accept(obj: Any?, cls: Class<*>?) {
        when (this.kind) {
            28 -> HintUtils.a(target as ILogger, obj, cls)
            else -> HintUtils.b(target as HintUtils.SentryNullableConsumer<Any?>, obj, cls)
        }
    }

    /**
     * The incoming object must be a boxed Long handle, or the cast throws before the lookup runs.
     */
    override fun apply(obj: Any?): Any? {
        val handle = obj as Long
        return (target as RecordingLookup).find(handle)
    }

    /**
     * A null pair makes the whole report a no-op. The first element of the pair must be a
     * JSONArray of stack frames and the second the top-of-stack text.
     */
    override fun reportAnr(pair: Pair<*, *>?, durationMillis: Long) {
        val log = target as EncoderConfig
        val session = log.eventSession
        if (pair != null) {
            try {
                // Converts milliseconds to seconds, so 2500 ms becomes 2.5.
                val duration = durationMillis / 1000.0f
                // Rounding through a formatted string keeps three decimals, so 12.34567 seconds
                // becomes "12.346" and then 12.346f; Locale.ENGLISH keeps the decimal separator a
                // dot, which parseFloat needs.
                val format = java.lang.String.format(Locale.ENGLISH, "%.3f", AppContext.elapsedSeconds(EncoderConfig.startTime))
                val elapsed = java.lang.Float.parseFloat(format)
                val stackArray = pair.first as JSONArray
                // Only the first frame is inspected; an empty array makes getJSONObject throw
                // JSONException, which the outer catch logs, so nothing is reported.
                val stackTrace = stackArray.getJSONObject(0)
                val topOfStack = pair.second as String
                // When the first frame's text contains that package marker, the ANR goes only to
                // the error reporter with duration and stack, and is neither tracked nor added to
                // the session's entries.
                if (stackTrace.toString().contains("com.uxcam.internals")) {
                    val hashMap = HashMap<String, Any>()
                    hashMap["duration"] = java.lang.Float.toString(duration)
                    hashMap["stacktrace"] = stackTrace.toString()
                    ErrorReporter.report("ANR", hashMap)
                } else {
                    // The count is taken before this ANR is appended, so the first ANR of a
                    // session gets anrNumber 0, the second 1, and so on.
                    val length = (session.jsonEntries as JSONArray).length()
                    val dataAttributes = object : HashMap<String, Any>() {
                        init {
                            this["duration"] = duration
                            this["screen"] = session.lastLabel()
                            this["topOfStack"] = topOfStack
                            this["timeStamp"] = System.currentTimeMillis()
                            this["anrNumber"] = Integer.valueOf(length)
                        }
                    }
                    // Tracking happens before the entry is stored, and tracker is asserted
                    // non-null, so a missing tracker throws NullPointerException and skips the
                    // stored entry as well.
                    log.tracker!!.track("ANR", elapsed, dataAttributes)
                    try {
                        // A failure while building this entry is caught here, so the tracked event
                        // above still stands even if the entry never reaches the session array.
                        val entry = JSONObject()
                        entry.put("duration", duration.toDouble())
                        entry.put("stacktrace", stackTrace)
                        entry.put("screen", session.lastLabel())
                        entry.put("topOfStack", topOfStack)
                        entry.put("timeStamp", System.currentTimeMillis())
                        entry.put("anrNumber", length)
                        (session.jsonEntries as JSONArray).put(entry)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Kind 0 instantiates through a no-argument Constructor target; every other kind treats the
     * target as a Class and lets the shared allocator create it without a constructor. Each
     * failure is rethrown as a RuntimeException naming the constructor or type.
     */
    override fun createInstance(): Any? {
        when (this.kind) {
            0 -> {
                val constructor = target as Constructor<*>
                return try {
                    constructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException("Failed to invoke constructor '" + ReflectionSupport.describe(constructor) + "' with no args", e)
                } catch (e: InvocationTargetException) {
                    // Report the cause rather than its reflective wrapper
                    throw RuntimeException(
                        "Failed to invoke constructor '" + ReflectionSupport.describe(constructor) + "' with no args",
                        e.cause
                    )
                } catch (e: IllegalAccessException) {
                    val accessor = ReflectionSupport.accessor
                    throw RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.12.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e)
                }
            }
            else -> {
                val type = target as Class<*>
                try {
                    return InstanceAllocator.shared.allocate(type)
                } catch (e: Exception) {
                    throw RuntimeException(
                        "Unable to create instance of " + type + ". " + "Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.", e)
                }
            }
        }
    }

    /**
     * Kind 20 signals completion without passing a value; every other kind passes the task's value
     * on success. Failure goes to error in both cases.
     */
    override fun handleResult(task: TaskResult) {
        val pending = ResultHolder.pending
        val handler = target as ResultHandler
        val success = task.succeeded()
        if (this.kind == 20) {
            if (success) {
                handler.complete()
            } else {
                handler.error(task.failure())
            }
        } else if (success) {
            handler.success(task.value())
        } else {
            handler.error(task.failure())
        }
    }

    /**
     * Forwards the replay event and hint unchanged, together with the target map, and returns
     * whatever the delegate returns.
     */
    override fun execute(sentryReplayEvent: SentryReplayEvent?, hint: Hint?): SentryReplayEvent? {
        return SentryFlutter.a(target as Map<*, *>, sentryReplayEvent, hint)
    }

    /**
     * Each kind reads the identifier from the first list element, builds one object, registers it
     * under that identifier and replies a single-null list on success. A Throwable thrown inside a
     * try is turned into an error list by ErrorLists.wrap, but casts of the arguments run before
     * the try, so a malformed message throws to the caller and no reply is sent.
     */
    override fun handleCall(message: Any?, reply: CursorHandler) {
        val result: List<Any?>?
        when (kind) {
            7 -> {
                val owner = target as ActionOwner
                val identifier = (message as List<*>)[0] as Long
                result = try {
                    owner.registrar.instanceManager.add(identifier, ActionProxy(owner))
                    CollectionUtils.singletonList(null)
                } catch (error: Throwable) {
                    ErrorLists.wrap(error)
                }
            }
            8 -> {
                val owner = target as ActionOwner
                val args = message as List<*>
                val identifier = args[0] as Long
                val lower = args[1] as Long
                val upper = args[2] as Long
                result = try {
                    // Both bounds arrive as Long and are narrowed to Int; a message [5, 15, 30]
                    // registers Range(15, 30) under identifier 5, and a lower bound above the
                    // upper makes Range throw, which is wrapped as an error reply.
                    owner.registrar.instanceManager.add(identifier, Range(lower.toInt(), upper.toInt()))
                    CollectionUtils.singletonList(null)
                } catch (error: Throwable) {
                    ErrorLists.wrap(error)
                }
            }
            9 -> {
                val owner = target as ActionOwner
                val args = message as List<*>
                val identifier = args[0] as Long
                val width = args[1] as Long
                val height = args[2] as Long
                result = try {
                    // Width and height are narrowed from Long to Int before building the Size.
                    owner.registrar.instanceManager.add(identifier, Size(width.toInt(), height.toInt()))
                    CollectionUtils.singletonList(null)
                } catch (error: Throwable) {
                    ErrorLists.wrap(error)
                }
            }
            10 -> {
                val owner = target as ActionOwner
                val identifier = (message as List<*>)[0] as Long
                result = try {
                    // Registers the AE lock request key object itself, not a value for it.
                    owner.registrar.instanceManager.add(identifier, CaptureRequest.CONTROL_AE_LOCK)
                    CollectionUtils.singletonList(null)
                } catch (error: Throwable) {
                    ErrorLists.wrap(error)
                }
            }
            11 -> {
                val owner = target as SessionOwner
                val args = message as List<*>
                val identifier = args[0] as Long
                val map = args[1] as Map<*, *>
                result = try {
                    // The map is converted into capture options before registration; a conversion
                    // failure is reported through the error reply.
                    owner.registrar.instanceManager.add(identifier, SessionOwner.toCaptureOptions(map))
                    CollectionUtils.singletonList(null)
                } catch (error: Throwable) {
                    ErrorLists.wrap(error)
                }
            }
            12 -> {
                val owner = target as ActionOwner
                val args = message as List<*>
                val identifier = args[0] as Long
                val cameraInfo = args[1] as CameraInfoHolder
                val width = args[2] as Double
                val height = args[3] as Double
                result = try {
                    val viewRefresher = owner.registrar
                    val display: Display?
                    if (Build.VERSION.SDK_INT >= 30) {
                        display = viewRefresher.context.display
                    } else {
                        val windowManager = viewRefresher.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        display = windowManager.defaultDisplay
                    }
                    // Throwing here ends in the catch below, so a missing display becomes an error
                    // reply rather than a crash.
                    if (display == null) {
                        throw IllegalStateException("A Display could not be retrieved.")
                    }
                    val instanceManager = viewRefresher.instanceManager
                    // The width and height doubles are narrowed to Float for the point factory.
                    val pointFactory = DisplayPointFactory(display, cameraInfo, width.toFloat(), height.toFloat())
                    instanceManager.add(identifier, pointFactory)
                    CollectionUtils.singletonList(null)
                } catch (error: Throwable) {
                    ErrorLists.wrap(error)
                }
            }
            13 -> {
                val owner = target as ActionOwner
                val identifier = (message as List<*>)[0] as Long
                result = try {
                    owner.registrar.instanceManager.add(identifier, androidx.fragment.app.p_2(owner, 1))
                    CollectionUtils.singletonList(null)
                } catch (error: Throwable) {
                    ErrorLists.wrap(error)
                }
            }
            14 -> {
                val owner = target as ActionOwner
                val args = message as List<*>
                val identifier = args[0] as Long
                val size = args[1] as Size
                result = try {
                    owner.registrar.instanceManager.add(identifier, PreferredSizeFilter(size))
                    CollectionUtils.singletonList(null)
                } catch (error: Throwable) {
                    ErrorLists.wrap(error)
                }
            }
            15 -> {
                val owner = target as SessionOwner
                val args = message as List<*>
                val identifier = args[0] as Long
                // Filter, holder and mode may all be null; only the mode gets a substitute,
                // ImageCaptureMode.fallback, while null filter and holder are passed through as
                // they are.
                val sizeFilter = args[1] as PreferredSizeFilter?
                val captureHolder = args[2] as ImageCaptureHolder?
                val captureMode = args[3] as ImageCaptureMode?
                result = try {
                    owner.registrar.instanceManager.add(identifier, ImageCaptureConfig(if (captureMode == null) ImageCaptureMode.fallback else captureMode, captureHolder, sizeFilter))
                    CollectionUtils.singletonList(null)
                } catch (error: Throwable) {
                    ErrorLists.wrap(error)
                }
            }
            else -> {
                // Every kind not matched above, kind 16 included, ends up here and registers a
                // SessionProxy, so an unexpected kind with a SessionOwner target still gets a
                // proxy.
                val owner = target as SessionOwner
                val identifier = (message as List<*>)[0] as Long
                result = try {
                    owner.registrar.instanceManager.add(identifier, SessionProxy(owner))
                    CollectionUtils.singletonList(null)
                } catch (error: Throwable) {
                    ErrorLists.wrap(error)
                }
            }
        }
        // Exactly one reply is sent per call, whether the result is the success list or the
        // wrapped error.
        reply.reply(result)
    }

    override fun onBitmapReady(bitmap: Bitmap) {
        (target as BitmapConsumer).consume(bitmap)
    }

    /**
     * A reply that is not a list means the channel could not be reached; a list with more than one
     * element is read as an error of code, message and details. A list with zero or one element is
     * treated as success and does nothing.
     */
    override fun removeStrongReference(reply: Any?) {
        val isList = reply is List<*>
        val handle = target as ReferenceHandle
        val identifier = handle.identifier
        if (isList) {
            val list = reply as List<*>
            if (list.size > 1) {
                val code = list[0] as String
                val errorMessage = list[1] as String
                val details = list[2] as String?
                L1_2.k(ChannelError(code, errorMessage, details))
                Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
            }
        } else {
            L1_2.k(ChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.PigeonInternalInstanceManager.removeStrongReference'.", ""))
            Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
        }
    }

    /**
     * Records cutout state and system-bar insets on the target for the current orientation and
     * rotation, then passes the root insets on to the view. State on the target persists between
     * calls, and some branches read it before overwriting it.
     */
    override fun applyWindowInsets(view: View, windowInsets: InsetsSnapshot): InsetsSnapshot? {
        val surfaceview = target as SurfaceOwner
        val decorView = SurfaceOwner.activity.window.decorView
        val viewMap = ViewInsets.viewMap
        val rootInsets = RootInsets.of(decorView)
        if (rootInsets != null) {
            val sdkInt = Build.VERSION.SDK_INT
            val insetsImpl = rootInsets.impl
            // hasCutout is only ever set to true here, never cleared, so once a cutout with
            // bounding rects is seen it stays recorded for later calls.
            if (sdkInt >= 28 && SurfaceOwner.activity.window.decorView.rootWindowInsets != null) {
                val cutout = insetsImpl.displayCutout()
                val rects: List<*>?
                if (cutout != null) {
                    if (Build.VERSION.SDK_INT >= 28) {
                        rects = CutoutCompat.boundingRects(cutout.cutout)
                    } else {
                        rects = Collections.emptyList<Any>()
                    }
                } else {
                    rects = null
                }
                if (rects != null) {
                    val currentRects: List<*>
                    if (Build.VERSION.SDK_INT >= 28) {
                        currentRects = CutoutCompat.boundingRects(cutout!!.cutout)
                    } else {
                        currentRects = Collections.emptyList<Any>()
                    }
                    if (!currentRects.isEmpty()) {
                        surfaceview.hasCutout = true
                    }
                }
            }
            // Safe insets on the left and right are stored as 0 below API 28; if there is no
            // cutout at all, the previous values are kept.
            val displayCutout = insetsImpl.displayCutout()
            if (displayCutout != null) {
                surfaceview.cutoutLeft = if (Build.VERSION.SDK_INT >= 28) {
                    CutoutCompat.safeInsetLeft(displayCutout.cutout)
                } else {
                    0
                }
                surfaceview.cutoutRight = if (Build.VERSION.SDK_INT >= 28) {
                    CutoutCompat.safeInsetRight(displayCutout.cutout)
                } else {
                    0
                }
            }
        }
        // Orientation 2 is landscape. Rotation 1 (90 degrees) is handled in the else branch,
        // rotation 3 (270 degrees) here, and other rotations in landscape leave the bars and
        // offset unchanged.
        if (SurfaceOwner.activity.resources.configuration.orientation == 2) {
            val rotation = (SurfaceOwner.activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
            if (rotation != 1) {
                if (rotation == 3) {
                    surfaceview.systemBars = rootInsets!!.impl.insetsOf(519)
                    Log.d("bars", "landscape_270" + surfaceview.systemBars.toString())
                    // For example, with a left bar of 0 and a right cutout inset of 80, the offset
                    // becomes 80.
                    surfaceview.horizontalOffset = max(surfaceview.systemBars.left, surfaceview.cutoutRight)
                }
            } else {
                // The offset is taken from systemBars as they stood before this call's refresh,
                // using the top inset instead of the left when a cutout was seen.
                val bars = surfaceview.systemBars
                var offset = bars.left
                if (surfaceview.hasCutout) {
                    offset = bars.top
                }
                surfaceview.systemBars = rootInsets!!.impl.insetsOf(519)
                Log.d("bars", "landscape_90" + surfaceview.systemBars.toString())
                surfaceview.horizontalOffset = max(offset, surfaceview.cutoutLeft)
            }
        } else {
            // Portrait always resets the offset to 0. Like the landscape branches, this
            // dereferences rootInsets and throws if no root insets were found.
            surfaceview.systemBars = rootInsets!!.impl.insetsOf(519)
            Log.d("bars", "portrait" + surfaceview.systemBars.toString())
            surfaceview.horizontalOffset = 0
        }
        return ViewInsets.dispatch(view, rootInsets)
    }

    /**
     * Kind 24 routes the scope to the gesture listener, kind 25 to the buffer capture strategy,
     * and every other kind to the session capture strategy.
     */
    override fun run(scope: IScope) {
        when (this.kind) {
            24 -> SentryGestureListener.c(target as SentryGestureListener, scope)
            25 -> BufferCaptureStrategy.d(target as BufferCaptureStrategy, scope)
            else -> SessionCaptureStrategy.d(target as SessionCaptureStrategy, scope)
        }
    }

    /**
     * The release runs later on the recorder's own executor with the completer, while the fixed
     * label is returned at once, before that task has run.
     */
    override fun releaseAudioSource(completer: CompletionCallback): Any {
        val audiorecorder = target as AudioInput
        audiorecorder.executor.execute(TaskRunner(audiorecorder, completer))
        return "AudioSource-release"
    }
}
