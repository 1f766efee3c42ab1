/*
 * Runs one of many small actions chosen by an integer id, so one Runnable class can be posted to
 * executors and handlers for unrelated jobs. Each branch casts the stored target to the type it
 * expects and acts on it; a target of the wrong type ends in a ClassCastException. Several
 * branches share process-wide singletons (SessionState, RecordingController, UxCore,
 * ScreenVideoHandler) and create missing ones in a fixed order. Branches 7 and 9 sleep and loop,
 * so they hold their thread for seconds or longer.
 */
package app.tasks

import activity.FrameCallbackHost
import activity.RunnableHolder
import analytics.EventCollector
import analytics.ListenerEvent
import android.opengl.EGL14
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import api.InternalApi
import audio.AudioSource
import bridge.ApiCallback
import callbacks.Callback
import capture.SetupRequest
import com.google.android.material.timepicker.e_2
import completion.ResultCompleter
import deferred.DeferredTask
import display.DisplayInfo
import encoding.EncodeVideo
import encoding.ErrorMaps
import enums.EnumOrdinals
import facade.DefaultInternalApiFacade
import gl.EglCore
import io.flutter.plugin.platform.p_2
import io.sentry.android.core.internal.modules.AssetsModulesLoader
import io.sentry.android.replay.ReplayIntegration
import io.sentry.android.replay.RootViewsSpy
import io.sentry.android.replay.WindowRecorder
import io.sentry.logger.LoggerBatchProcessor
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import logging.Logger
import math.VideoMath
import messaging.MessageHandler
import metrics.Metrics
import org.apache.tika.parser.external.ExternalParser
import player.PlayerState
import player.ReplayTimer
import playback.AudioController
import provider.FacadeDefaults
import recording.RecordingController
import app.log.BitmapEntry
import sdk.EncodeListener
import sdk.EncodingSession
import app.log.ErrorReporter
import app.log.EventSession
import app.log.GlEncoder
import app.log.JsBridge
import sdk.LogTree
import app.log.ScreenVideoHandler
import sdk.SdkConfig
import sdk.SessionStats
import sdk.UxCore
import sdk.VideoSettings
import state.SessionState
import timing.SetupOptions
import video.AudioStarter
import video.FrameWriter
import video.Recorder
import video.VideoState
import views.ViewRefresher
import webview.WebViewTracker

/** Runs one of several small deferred tasks on [target], selected by [taskId]. */
class TaskRunnable(val target: Any, val taskId: Int) : Runnable {
    /**
     * Delegates with taskId 17, so the flag plays no part in which branch run() takes.
     */
    constructor(target: EncodeVideo, flag: Boolean) : this(target, 17)

    override fun run() {
        // Any id other than 0 to 28, negative ones included, falls through to the else branch and
        // is treated as a ReplayTimer.
        when (taskId) {
            0 -> {
                val controller = target as RecordingController
                controller.prepare()
                val stateHolder = controller.stateHolder as StateHolder
                // A null key set means every entry in the holder is a candidate for removal. A
                // non-null set limits removal to the listed keys.
                val keys = controller.keys as HashSet<*>?
                synchronized(stateHolder.lock) {
                    for (item in (keys ?: stateHolder.entries.keys)) {
                        val key = item as FrameKey
                        // Keys that are no longer present are skipped, so stale or duplicate keys
                        // in the set cause no removal call.
                        if (stateHolder.entries.containsKey(key)) {
                            stateHolder.removeEntry(stateHolder.entries[key] as FrameRecord?)
                        }
                    }
                }
            }
            1 -> {
                val owner = target as ProcessLifecycleOwner
                val registry = owner.I
                // ON_PAUSE is dispatched before the ON_STOP check. When y and x are both zero in
                // the same run, both events fire in that order, because F is set just before.
                if (owner.y == 0) {
                    owner.F = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.x == 0 && owner.F) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.G = true
                }
            }
            2 -> {
                val videoState = (target as EncodeVideo).data as VideoState
                // Does nothing once the state is marked completed. retryCount is only logged here
                // and not incremented.
                if (!videoState.completed) {
                    Logger.debug("Recorder", "Retry setupVideo #${videoState.retryCount}")
                    val recorder = videoState.recorder as Recorder
                    val pendingSetup = recorder.pendingSetup()
                    val request = videoState.request as SetupRequest
                    val options = videoState.options as SetupOptions
                    // The retry is queued as a DeferredTask with id 13 and runs on the recorder's
                    // executor after the pending setup finishes, not on this thread.
                    pendingSetup.addListener(DeferredTask(videoState, request, options, 13), recorder.executor)
                }
            }
            3 -> (target as FrameWriter).process()
            4 -> ((target as Callback).completer as ResultCompleter).complete(null)
            5 -> {
                val metrics = target as Metrics
                // The value is clamped to zero if the wall clock now reads earlier than the start.
                // For example, a start of 5000 and a current time of 4000 give -1000, which is
                // stored as 0.
                val delta = System.currentTimeMillis() - metrics.startTimestamp
                (metrics.stats as SessionStats).elapsed = if (delta < 0) 0L else delta
            }
            6 -> {
                // Errors are reported as a tagged map. The template "[ #event# ]" becomes "[
                // Exception ]" after the replace.
                if (ScreenVideoHandler.current() != null) {
                    val encodeVideo = EncodeVideo(ScreenVideoHandler.currentSession)
                    val entry = target as BitmapEntry
                    val index = entry.index
                    // When encoding is disabled, the entry is dropped silently, with no error
                    // report and no removal from the pending entries.
                    if (EncodeVideo.enabled) {
                        LogTree.root
                        try {
                            encodeVideo.data = entry.bitmap
                            encodeVideo.encodeFrame(index)
                            // The entry leaves the pending collection only after encodeFrame
                            // returns. If encoding throws, the entry stays there.
                            val pendingEntries = ScreenVideoHandler.pendingEntries
                            pendingEntries?.remove(entry)
                            // The handler is read again rather than reused from the check above,
                            // so finishing uses whatever instance is current after encoding.
                            val screenVideoHandler = ScreenVideoHandler.current()
                            if (screenVideoHandler != null) {
                                screenVideoHandler.finishEncoding(encodeVideo.session as EncodingSession)
                            } else {
                                val errorMsg = "[ #event# ]".replace("#event#", "Exception")
                                val map = hashMapOf(
                                    "site_of_error" to "EncodeVideo::processScreenBitmap()",
                                    "reason" to "ScreenVideoHandler is null, cannot finish encoding."
                                )
                                ErrorReporter.logEvent(errorMsg, map)
                            }
                        } catch (e: Exception) {
                            LogTree.tag("cj")
                            val map = HashMap<String, String?>()
                            val errorMsg = "[ #event# ]".replace("#event#", "EXCEPTION")
                            // ErrorMaps builds the site and reason entries from the caught
                            // exception. The event label here is upper case, unlike the
                            // null-handler reports.
                            ErrorMaps.putError(map, "site_of_error", "EncodeVideo::processScreenBitmap()", e, "reason")
                            ErrorReporter.logEvent(errorMsg, map)
                        }
                    }
                } else {
                    val errorMsg = "[ #event# ]".replace("#event#", "Exception")
                    val map = hashMapOf(
                        "site_of_error" to "JCodeArray::processImages()",
                        "reason" to "ScreenVideoHandler is null, cannot process bitmap"
                    )
                    ErrorReporter.logEvent(errorMsg, map)
                }
            }
            7 -> {
                val session = target as EventSession
                // Holds this thread for 2000 ms, plus pauseDurationMs when a pause is pending.
                val pauseController = session.pauseController
                try {
                    if (SessionState.instance == null) {
                        SessionState.instance = SessionState()
                    }
                    // The SessionState singleton is fetched again at each step rather than kept.
                    // Each flag write therefore lands on the instance that is current at that
                    // moment, even after a sleep.
                    val firstState = SessionState.instance!!
                    // busy stays true for the whole 2-second sleep and is cleared only after the
                    // sleep.
                    firstState.flags.busy = true
                    val label = SdkConfig.label
                    Thread.sleep(2000)
                    session.isSleeping = false
                    if (SessionState.instance == null) {
                        SessionState.instance = SessionState()
                    }
                    val secondState = SessionState.instance!!
                    secondState.flags.busy = false
                    // A positive pause duration is used once. For example, 500 pauses the
                    // controller for 500 ms, then resets the duration to 0 so a later run does not
                    // pause again. skipPause suppresses this step.
                    if (ScreenVideoHandler.pauseDurationMs > 0L && !session.skipPause) {
                        pauseController.setPaused(true)
                        Thread.sleep(ScreenVideoHandler.pauseDurationMs)
                        ScreenVideoHandler.pauseDurationMs = 0L
                        pauseController.setPaused(false)
                    }
                    if (SessionState.instance == null) {
                        SessionState.instance = SessionState()
                    }
                    val thirdState = SessionState.instance!!
                    thirdState.flags.pending = false
                    // The recorder is stopped only when no sessions are counted as active and this
                    // session is active. An inactive session records pendingStop instead, and any
                    // other combination changes nothing.
                    if (EventSession.activeCount == 0 && session.isActive) {
                        session.recorder.stop()
                    } else if (!session.isActive) {
                        session.pendingStop = true
                    }
                } catch (e: InterruptedException) {
                    // An interrupt ends the branch early and leaves whatever flags were set before
                    // it.
                    LogTree.tag("UXCam")
                } finally {
                    // skipPause is reset on every exit path, so it applies to one run at most.
                    session.skipPause = false
                }
            }
            8 -> {
                val latch = target as CountDownLatch
                try {
                    ScreenVideoHandler.instance = ScreenVideoHandler()
                    // The latch counts down only after the handler is constructed. If construction
                    // throws, the count is left unchanged and the error is reported.
                    latch.countDown()
                } catch (e: Exception) {
                    e.printStackTrace()
                    val map = HashMap<String, String?>()
                    val errorMsg = "[ #event# ]".replace("#event#", "Exception")
                    ErrorMaps.putError(map, "site_of_error", "ScreenVideoHandler::getInstance()::run()", e, "reason")
                    ErrorReporter.logEvent(errorMsg, map)
                }
            }
            9 -> {
                val encoder = target as GlEncoder
                val listeners = encoder.listeners
                // Width and height come from the display and are passed through VideoMath.evenSize
                // before the encoder is prepared.
                encoder.width = VideoMath.evenSize(DisplayInfo.getInstance().width)
                encoder.height = VideoMath.evenSize(DisplayInfo.getInstance().height)
                encoder.bitRate = 150000
                var failed = false
                try {
                    encoder.prepareEncoder()
                    val eglCore = encoder.eglCore
                    val display = eglCore.display
                    val surface = eglCore.surface
                    // The EGL surface must be current on this thread before any frame is encoded,
                    // and checkError reports a failure right after the call.
                    EGL14.eglMakeCurrent(display, surface, surface, eglCore.context)
                    EglCore.checkError("eglMakeCurrent")
                    val captureRate = VideoSettings.captureRate
                    // Encode a frame, then wait up to 100 ticks, stopping as soon as the handler is stopped.
                    outer@ while (!ScreenVideoHandler.stopped) {
                        encoder.encodeFrame(captureRate)
                        // Builds missing singletons in dependency order, SessionState and
                        // RecordingController(4) before UxCore, which takes both.
                        if (UxCore.instance == null) {
                            if (SessionState.instance == null) {
                                SessionState.instance = SessionState()
                            }
                            val sessionState = SessionState.instance!!
                            if (RecordingController.instance == null) {
                                RecordingController.instance = RecordingController(4)
                            }
                            val controller = RecordingController.instance!!
                            UxCore.instance = UxCore(sessionState, controller)
                        }
                        val core = UxCore.instance!!
                        val sessionConfig = core.sessionConfig()
                        // A non-positive fps is replaced with a rate derived from the capture
                        // setting, so the session config always ends up with a value after the
                        // first frame.
                        if (sessionConfig.fps <= 0.0f) {
                            sessionConfig.fps = VideoMath.frameRate(VideoSettings.captureRate)
                        }
                        for (tick in 0 until 100) {
                            // Each frame is followed by up to 100 short sleeps. For example, when
                            // 10 / frameRate evaluates to 2, that is up to 200 ms. Stopping is
                            // checked after each sleep, so a stop is noticed within one tick.
                            Thread.sleep((10 / GlEncoder.frameRate).toLong())
                            if (ScreenVideoHandler.stopped) {
                                break@outer
                            }
                        }
                    }
                    // Called with true only after a normal exit from the loop. When an exception
                    // occurs, this call is skipped.
                    encoder.drainEncoder(true)
                } catch (e: Exception) {
                    val errorMsg = "[ #event# ]".replace("#event#", "EXCEPTION")
                    val map = hashMapOf(
                        "site_of_error" to "GLMediaCodecEncoder::encodeVideoToMp4()",
                        "reason" to e.message
                    )
                    ErrorReporter.logEvent(errorMsg, map)
                    failed = true
                } finally {
                    // release runs on both success and failure, before any listener is told the
                    // outcome.
                    encoder.release()
                }
                // Every listener gets exactly one callback, onSuccess or onFailure, depending on
                // whether any step above threw.
                if (!failed) {
                    for (listener in listeners) {
                        (listener as EncodeListener).onSuccess()
                    }
                } else {
                    for (listener in listeners) {
                        (listener as EncodeListener).onFailure()
                    }
                }
            }
            10 -> if (SdkConfig.webViewBridgeEnabled) {
                val tracker = target as WebViewTracker
                val webViewRef = tracker.webViewRef
                // The interface is attached only while the bridge setting is on and the reference
                // still resolves to a WebView.
                if (webViewRef != null && webViewRef.get() != null) {
                    (tracker.webViewRef.get() as WebView).addJavascriptInterface(JsBridge(), "UXCam")
                }
            }
            // Creates singletons in the same order as the encoding loop, then falls back to the
            // default facade when none has been set.
            11 -> {
                if (UxCore.instance == null) {
                    if (SessionState.instance == null) {
                        SessionState.instance = SessionState()
                    }
                    val sessionState = SessionState.instance!!
                    if (RecordingController.instance == null) {
                        RecordingController.instance = RecordingController(4)
                    }
                    val controller = RecordingController.instance!!
                    UxCore.instance = UxCore(sessionState, controller)
                }
                val core = UxCore.instance!!
                if (core.apiFacade == null) {
                    core.apiFacade = FacadeDefaults.facade
                }
                val facade = core.apiFacade as DefaultInternalApiFacade
                val api = facade.api as InternalApi
                (target as ApiCallback).onApiReady(api)
            }
            12 -> (target as e_2).f()
            13 -> (target as ViewRefresher).refresh()
            14 -> {
                val holder = target as RunnableHolder
                val runnable = holder.runnable
                if (runnable != null) {
                    runnable.run()
                    // The field is cleared after the stored runnable runs, so a second run of this
                    // task does nothing. If run throws, the field is not cleared.
                    holder.runnable = null
                }
            }
            15 -> FrameCallbackHost.onFrame(target as FrameCallbackHost)
            16 -> {
                val audioSource = target as AudioSource
                // Works on the state's ordinal. Ordinal 1 sets state 1 and halts, ordinal 2 only
                // logs a warning, and any other ordinal does nothing.
                val state = EnumOrdinals.ordinalOf(audioSource.state)
                if (state != 1) {
                    if (state == 2) {
                        Logger.warn("AudioSource", "AudioSource is released. Calling stop() is a no-op.")
                    }
                } else {
                    audioSource.setState(1)
                    audioSource.halt()
                }
            }
            17 -> target as EncodeVideo
            18 -> {
                val audioSource = (target as AudioStarter).audioSource
                // resumePending is set whether or not the source resumes now. resume is called
                // only when the state equals 2.
                audioSource.resumePending = true
                if (audioSource.state == 2) {
                    audioSource.resume()
                }
            }
            19 -> (target as AudioController).start()
            20 -> (target as p_2).f(false)
            21 -> AssetsModulesLoader.a(target as AssetsModulesLoader)
            22 -> ReplayIntegration.c(target as ReplayIntegration)
            23 -> RootViewsSpy.Companion.a(target as RootViewsSpy)
            24 -> WindowRecorder.a(target as WindowRecorder)
            25 -> LoggerBatchProcessor.a(target as LoggerBatchProcessor)
            26 -> (target as MessageHandler).sendEmptyMessage(1)
            27 -> ExternalParser.a(target as InputStream)
            28 -> {
                val collector = target as EventCollector
                // The event is sent before the listeners are released, so registered listeners can
                // still receive it.
                collector.sendEvent(collector.currentEventTime(), 1028, ListenerEvent(14))
                collector.listeners.release()
            }
            else -> {
                val timer = target as ReplayTimer
                // The threshold is 300000 ms. An elapsed time of exactly 300000 marks pending data
                // for flushing and restarts the count at 0, while 299999 leaves both unchanged.
                if (timer.elapsedMs >= 300000L) {
                    (timer.parent.state as PlayerState).flushPending = true
                    timer.elapsedMs = 0L
                }
            }
        }
    }
}
