/*
 * Runs one of several small state changes, picked by kind, that apply the Boolean flag to target.
 * Kind 0 toggles a camera control, either issuing a deferred request or failing the outstanding
 * completer. Kind 1 does the activity-start work for session recording under the session manager's
 * lock: it decides whether to start recording, syncs the stored user id and applies a queued
 * opt-out. Kinds 2 to 5 and the default pass the flag on to recorder, audio, player and camera
 * objects. Each kind casts target to its own type, so a target of the wrong type throws
 * ClassCastException.
 */
package app.session

import android.app.Activity
import android.support.v4.media.session.FutureAdapters
import android.webkit.WebView
import camera.CameraStateMachine
import camera.ControlResolver
import context.AppContext
import errors.ChannelException
import events.ErrorMaps
import events.ValueHolder
import futures.ChainedFuture
import io.sentry.FlagEvent
import java.util.HashMap
import listeners.SessionUpdateListener
import logging.LogHelper
import org.json.JSONArray
import player.SettingsHolder
import recorder.RecordingEngine
import recorder.SilenceHolder
import recording.RecorderHost
import registry.ServiceRegistry
import sdk.Config
import app.log.EncoderConfig
import app.log.ErrorReporter
import app.log.Loggers
import app.log.ScreenInfo
import sdk.StateHolder
import text.StringReplacer
import trace.PlatformInfo
import uxcam.AppRoot

/**
 * kind selects the branch in run. For kind 1, flag is the recording decision used only when the
 * multi-session status is neither 0, 1 nor 2.
 */
class SessionTask(
    val kind: Int,
    val target: Any?,
    val flag: Boolean
) : Runnable {

    // Lazily creates the shared AppRoot instance.
    private fun obtainAppRoot(): AppRoot {
        if (AppRoot.instance == null) {
            AppRoot.instance = AppRoot()
        }
        return AppRoot.instance!!
    }

    // Lazily creates the shared StateHolder instance.
    private fun obtainStateHolder(): StateHolder {
        // On first use this also creates the shared ServiceRegistry, with argument 4, and builds
        // the StateHolder from the AppRoot and that registry; later calls return the existing
        // instance.
        if (StateHolder.instance == null) {
            val root = obtainAppRoot()
            if (ServiceRegistry.instance == null) {
                ServiceRegistry.instance = ServiceRegistry(4)
            }
            val registry = ServiceRegistry.instance!!
            StateHolder.instance = StateHolder(root, registry)
        }
        return StateHolder.instance!!
    }

    override fun run() {
        when (kind) {
            0 -> {
                val holder = target as GlobalPositionModifier
                // Acts only on a real transition, so a repeated call with the same flag does
                // nothing.
                if (holder.isActive != flag) {
                    holder.isActive = flag
                    if (flag) {
                        // When a start is pending, the request is issued once the control becomes
                        // active. Its listener runs on holder.executor, and pendingStart is
                        // cleared so the request goes out only once.
                        if (holder.pendingStart) {
                            ChainedFuture.from(
                                FutureAdapters.adapt(
                                    ControlResolver(holder.camera, 1)
                                )
                            ).addListener(SessionUpdateListener(holder, 2), holder.executor)
                            holder.pendingStart = false
                        }
                    } else {
                        // Deactivation fails any outstanding completer with a ChannelException and
                        // then drops it, so that completer is failed at most once.
                        val cause = ChannelException("The camera control has became inactive.")
                        val completer = holder.completion
                        if (completer != null) {
                            completer.setException(cause)
                            holder.completion = null
                        }
                    }
                }
            }
            1 -> {
                val activity = target as Activity?
                val recording = flag
                // A null activity skips all the work below; the block runs with the activity as
                // receiver, which is where MODE_PRIVATE resolves.
                activity?.run {
                    val controller = obtainStateHolder().sessionManager()
                    // The manager is locked for the whole block so its primary state, config and
                    // stored user values are read and written together.
                    synchronized(controller) {
                        // State 3 is what the catch block below sets after a failed start, so a
                        // controller that failed earlier counts as not initialised here.
                        val wasInitialised = controller.primary.state != 3
                        val status = controller.tertiary.getConfig().multiSessionRecordStatus
                        // Status 2 is consumed once: the config is rewritten to 3, but the local
                        // status stays 2, so this run still treats recording as on.
                        if (status == 2) {
                            controller.tertiary.getConfig().multiSessionRecordStatus = 3
                        }
                        ErrorReporter.refresh(controller)
                        val primary = controller.primary
                        if (!primary.paused && wasInitialised && !primary.multiSessionDisabled) {
                            val preferences = controller.secondary?.getSharedPreferences("UXCamPreferences", MODE_PRIVATE)
                            val killedApp =
                                if (preferences == null) "" else preferences.getString("killed_app_key", null)
                            // When the saved killed_app_key matches the configured app key, the
                            // start is skipped and only Loggers.forTag is called.
                            if (StringReplacer.matches(controller.tertiary.getConfig().appKey, killedApp)) {
                                Loggers.forTag("UXCam")
                            } else {
                                try {
                                    // Status 1 or 2 forces recording on. Status 0 throws and lands
                                    // in the catch, which sets state 3. Any other value, such as
                                    // 3, falls back to flag.
                                    val recordingStatus = when (status) {
                                        0 -> throw NullPointerException("multiSessionRecordStatus must not be null")
                                        1, 2 -> true
                                        else -> recording
                                    }
                                    controller.prepare()
                                    val optOutPreferences =
                                        controller.secondary?.getSharedPreferences(
                                            "UXCamPreferences",
                                            MODE_PRIVATE
                                        )
                                    // opt_out is read after prepare(); missing preferences count
                                    // as not opted out.
                                    val muted = optOutPreferences?.getBoolean("opt_out", false) == true
                                    if (muted) {
                                        Loggers.forTag("UXCam 3.7.3[615]")
                                    }
                                    val latestPrimary = controller.primary
                                    val notInitialised = latestPrimary.state != 1
                                    // A new session starts only if the user has not opted out, no
                                    // session is active, the primary state is not 1 and recording
                                    // is on. It resets the event store to an empty JSONArray,
                                    // attaches the context and then starts with the app key.
                                    if (!muted && !ErrorReporter.sessionActive && notInitialised && recordingStatus) {
                                        obtainStateHolder().eventStore.value = JSONArray()
                                        controller.attach(controller.secondary)
                                        controller.start(controller.tertiary.getConfig().appKey)
                                    } else if (!recordingStatus) {
                                        latestPrimary.multiSessionDisabled = true
                                        if (!ErrorReporter.sessionActive) {
                                            Loggers.shared.log(
                                                "UXCam 3.7.3[615] : Multi Session status FALSE",
                                                *arrayOfNulls<Any>(0)
                                            )
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Any failure, including the status-0 throw, marks the primary
                                    // state 3, which the next run reads as not initialised.
                                    e.message
                                    controller.primary.state = 3
                                    e.printStackTrace()
                                }
                            }
                        }
                        // A known account id is saved as user_id. Otherwise the holder is refilled
                        // from the saved user_id, which may be null, or an empty string when there
                        // is no context.
                        val userHolder = controller.primary.userHolder
                        val accountId = userHolder.value as String?
                        if (accountId != null) {
                            val editor = controller.secondary?.getSharedPreferences(
                                "UXCamPreferences",
                                MODE_PRIVATE
                            )?.edit()
                            editor?.putString("user_id", accountId)?.apply()
                        } else {
                            val preferences =
                                controller.secondary?.getSharedPreferences("UXCamPreferences", MODE_PRIVATE)
                            userHolder.value =
                                if (preferences == null) "" else preferences.getString("user_id", null)
                            controller.primary.userHolder = userHolder
                        }
                        // pendingOptOut holds a queued opt-out choice: 0 writes opt_out false and
                        // 1 writes true. Either one resets it to -1 so it is applied once; other
                        // values leave the preferences alone.
                        val hold = Config.pendingOptOut
                        if (hold == 0) {
                            controller.secondary?.apply {
                                getSharedPreferences("UXCamPreferences", MODE_PRIVATE)
                                    ?.edit()
                                    ?.putBoolean("opt_out", false)
                                    ?.apply()
                            }
                            Config.pendingOptOut = -1
                        } else if (hold == 1) {
                            controller.secondary?.apply {
                                getSharedPreferences("UXCamPreferences", MODE_PRIVATE)
                                    ?.edit()
                                    ?.putBoolean("opt_out", true)
                                    ?.apply()
                            }
                            Config.pendingOptOut = -1
                        }
                    }
                    // Outside the lock: if the web bridge still holds a live WebView, a BridgeTask
                    // is posted to run on that view's thread. A failure is reported as the event
                    // "[ EXCEPTION ]" with the site and reason, not thrown.
                    try {
                        val bridge = obtainAppRoot().webBridge
                        val reference = bridge.webViewRef
                        if (reference != null && reference.get() != null) {
                            (bridge.webViewRef?.get() as WebView).post(BridgeTask(bridge, 10))
                        }
                    } catch (e: Exception) {
                        val data = HashMap<String, Any?>()
                        val replaceEvent =
                            "[ #event# ]".replace("#event#", "EXCEPTION")
                        ErrorMaps.putSiteAndReason(
                            data,
                            "site_of_error",
                            "UXCamActivityData::onStartTask()",
                            e,
                            "reason"
                        )
                        ErrorReporter.reportEvent(replaceEvent, data)
                    }
                    // Screen tagging needs the reporter started, a session active and tagScreens
                    // enabled. It names the screen after the current activity's simple class name,
                    // and any error is only printed.
                    if (ErrorReporter.started && ErrorReporter.sessionActive) {
                        try {
                            if (controller.tertiary.getConfig().tagScreens) {
                                val inputCoordinator = obtainStateHolder().clickSession()
                                val appContext = AppContext.appContext()
                                val it = ScreenInfo(
                                    30,
                                    (AppContext.currentContext() as Activity).javaClass.simpleName, null, false
                                )
                                inputCoordinator.tagScreen(
                                    appContext, it, false,
                                    AppContext.currentContext() as Activity, EncoderConfig.DEFAULT
                                )
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            2 -> {
                // target wraps the engine in a ValueHolder. A change to audioSilenced triggers
                // refresh(true), while a repeat of the same value is only logged.
                val engine = (target as ValueHolder).value as RecordingEngine
                if (engine.audioSilenced != flag) {
                    engine.audioSilenced = flag
                    engine.refresh(true)
                } else {
                    LogHelper.write("Recorder", "Audio source silenced transitions to the same state $flag")
                }
            }
            3 -> {
                val source = (target as SilenceHolder).audioSource
                source.silenced = flag
                // The silenced value is always stored, but update() runs only while the source is
                // in state 2.
                if (source.state == 2) {
                    source.update()
                }
            }
            4 -> {
                val holder = target as SettingsHolder
                val platformLevel = PlatformInfo.level
                val engine = holder.player.engine
                // Event 23 carrying a FlagEvent is sent only when toggled actually changes.
                if (engine.toggled != flag) {
                    engine.toggled = flag
                    engine.listeners.sendEvent(23, FlagEvent(7, flag))
                }
            }
            5 -> {
                val holder = target as RecorderHost
                // If there is no sink, the change is dropped.
                holder.sink?.onChanged(flag)
            }
            else -> {
                val cam = target as CameraStateMachine
                // isActive is always set to flag; applyState(false) runs only when flag is true
                // and the state is 4 or 5.
                if (flag.also { cam.isActive = it } && (cam.state == 4 || cam.state == 5)) {
                    cam.applyState(false)
                }
            }
        }
    }
}
