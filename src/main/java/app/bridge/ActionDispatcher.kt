/*
 * Acts as a multi-role callback object: a variant number and an untyped target, both set by the
 * constructor, decide what each listener method does, and every method casts target to the type it
 * needs. Some constructors create a named channel on a client and register a ChannelHandler that
 * points back at this instance. Other methods build analytics JSON (filtered headers, request
 * logs, and custom and rage-tap events with size limits), turn occlusion rules and settings into
 * rules on an occlusion manager, set the mouse pointer icon, and query free storage and localized
 * strings. The companion resolves the server URL from an app key, builds blur configs and walks
 * the layout tree to dispatch global-position callbacks.
 */
package app.bridge

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.BaseBundle
import android.os.Build
import android.os.StatFs
import android.util.Log
import android.view.PointerIcon
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.fragment.app.O_2
import androidx.fragment.app.T_2
import app.analytics.AccessibilityHost
import app.analytics.ActivityResultData
import app.analytics.AppContext
import app.analytics.BaseModule
import app.analytics.BlurConfigBuilder
import app.analytics.BlurRedaction
import app.analytics.CallChannel
import app.analytics.CallbackDispatcher
import app.analytics.ChannelClient
import app.analytics.ChannelException
import app.analytics.ChannelHandler
import app.analytics.ContextHolder
import app.analytics.CoreModule
import app.analytics.CursorHandler
import app.analytics.CursorMap
import app.analytics.DisposeCallback
import app.analytics.EventCallback
import app.analytics.Failures
import app.analytics.GestureEvent
import app.analytics.GloballyPositionedListener
import app.analytics.HeaderIterable
import app.analytics.HttpCall
import app.analytics.JsonCallCodec
import app.analytics.KeyEventCodec
import app.analytics.KeyedChannel
import app.analytics.LocaleContext
import app.analytics.LogUtil
import app.analytics.MessageListener
import app.analytics.MessengerPort
import app.analytics.ModifierNode
import app.analytics.ModuleFactory
import app.analytics.ModuleSet
import app.analytics.NodeVector
import app.analytics.OcclusionManager
import app.analytics.OcclusionRule
import app.analytics.OcclusionRuleBuilder
import app.analytics.OptionsBuilder
import app.analytics.OutputTarget
import app.analytics.PendingCallback
import app.analytics.PointerHost
import app.analytics.PolicyHolder
import app.analytics.RecorderListener
import app.analytics.RequestInfo
import app.analytics.ResultHandler
import app.analytics.ResultSink
import app.analytics.ScopeWrapper
import app.analytics.ScreenOcclusion
import app.analytics.ServiceBundle
import app.analytics.SessionChannel
import app.analytics.SingletonCache
import app.analytics.StandardCallCodec
import app.analytics.StateChecks
import app.analytics.StatusListener
import app.analytics.SuspendScope
import app.analytics.TextFieldOcclusion
import app.analytics.TextViewHelper
import app.analytics.TimelineEvent
import app.analytics.TimelineMeta
import app.analytics.TimelineSource
import app.analytics.UrlConfig
import app.analytics.UrlTable
import app.analytics.ValueStream
import app.analytics.VideoRecorder
import app.analytics.ViewContext
import app.log.ClickSession
import app.log.EventSession
import app.log.LimitsConfig
import app.log.ListenerHolder
import app.log.Loggers
import app.log.MemoryMeter
import app.log.PatternList
import app.log.RageTapEvent
import app.log.SdkContainer
import app.log.SdkState
import app.log.SessionTimes
import io.flutter.view.a_2
import io.flutter.view.k_2
import io.flutter.view.p_2
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.LinkedList
import java.util.Locale
import java.util.Objects
import java.util.regex.Pattern
import kotlin.coroutines.coroutineContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements several listener interfaces at once, but which methods are meaningful depends on how
 * the instance was built. Each method casts target to the type it expects, so a call on an
 * instance built for another purpose throws ClassCastException.
 */
class ActionDispatcher : MessageListener, ValueStream, EventCallback, ResultHandler, DisposeCallback, StatusListener,
    p_2 {

    /**
     * Chooses the branch in onSuccess, onFailure and handleList. Constructors that take no variant
     * fix it to 3, 5, 2, 9 or 25, so instances built through them fall into the default branches
     * of those methods.
     */
    @JvmField
    val variant: Int

    /**
     * Holds the collaborator every method works on. It is mutable and unchecked, so its runtime
     * type must match the method being called.
     */
    @JvmField
    var target: Any?

    constructor(target: Any?, variant: Int) {
        this.variant = variant
        this.target = target
    }

    /**
     * Builds a provider chain. A context holder and a cached base module feed a cached module
     * factory, which in turn feeds the cached module set stored as target, and each layer is
     * wrapped by SingletonCache before being passed on.
     */
    constructor(context: Context) {
        variant = 3
        val contextHolder = ContextHolder(context, 0)
        val baseProvider = SingletonCache.wrap(BaseModule.INSTANCE)
        val factoryProvider = SingletonCache.wrap(ModuleFactory(contextHolder, baseProvider, 28))
        target = SingletonCache.wrap(ModuleSet(factoryProvider))
    }

    /**
     * Creates a channel on the given client and registers a ChannelHandler pointing back at this
     * instance. Variant 7 uses the scribe channel with the JSON codec and variant 8 the spellcheck
     * channel. Any other value binds to the mouse cursor channel.
     */
    constructor(client: ChannelClient, variant: Int) {
        this.variant = variant
        target = null
        when (variant) {
            7 -> {
                val handler = ChannelHandler(this, 8)
                CallChannel(client, "flutter/scribe", JsonCallCodec.INSTANCE, null).setHandler(handler)
            }

            8 -> {
                val handler = ChannelHandler(this, 10)
                CallChannel(client, "flutter/spellcheck", StandardCallCodec.INSTANCE, null).setHandler(handler)
            }

            else -> {
                val handler = ChannelHandler(this, 2)
                CallChannel(client, "flutter/mousecursor", StandardCallCodec.INSTANCE, null).setHandler(handler)
            }
        }
    }

    /**
     * Variant 21 starts a memory meter with every reading at zero, which updateUsage later fills.
     * Every other variant gets a node vector with 16 empty slots.
     */
    constructor(variant: Int) {
        this.variant = variant
        when (variant) {
            21 -> {
                val meter = MemoryMeter()
                meter.rawValue = 0L
                meter.kilobytes = 0.0
                meter.maxKilobytes = 0.0
                target = meter
            }

            else -> target = NodeVector(arrayOfNulls<LayoutTreeNode>(16))
        }
    }

    constructor(outputOptions: OutputTarget) {
        variant = 25
        target = outputOptions
    }

    /**
     * Wraps the messenger in a keyed channel for key events, using the key event codec.
     */
    constructor(messenger: MessengerPort) {
        variant = 5
        target = KeyedChannel(messenger, "flutter/keyevent", KeyEventCodec.INSTANCE, null)
    }

    constructor(view: TextView) {
        variant = 2
        target = TextViewHelper(view)
    }

    /**
     * Stores the suspend block so collect can later run it against a wrapped scope.
     */
    constructor(block: suspend SuspendScope.() -> Unit) {
        variant = 9
        target = block
    }

    override fun a() {}

    /**
     * Variant 16 finishes the recording with the recorder's stored result error. Variant 27 and
     * every other variant complete the sink with a null value.
     */
    override fun onSuccess(result: Any?) {
        when (variant) {
            16 -> {
                LogUtil.debug("Recorder", "Encodings end successfully.")
                val recorder = target as VideoRecorder
                recorder.finishRecording(recorder.resultError)
            }

            27 -> {
                CallbackDispatcher.complete(null, target as ResultSink)
            }

            else -> {
                CallbackDispatcher.complete(null, target as ResultSink)
            }
        }
    }

    /**
     * Routes an activity result back to the fragment that requested it. When no pending request
     * exists, or its stored id no longer resolves to a fragment, it logs a warning and drops the
     * result.
     */
    override fun onActivityResult(result: Any?) {
        val activityResult = result as ActivityResultData
        val manager = target as T_2

        // Find the Fragment responsible for this request.
        val lastPendingFragment = manager.E.pollLast() as O_2?
        if (lastPendingFragment == null) {
            Log.w("FragmentManager", "No Activities were started for result for $this")
        } else {
            val fragmentStore = manager.c
            val whoFragment = lastPendingFragment.x
            val fragment = fragmentStore.find(whoFragment)
            if (fragment == null) {
                Log.w("FragmentManager", "Activity result delivered for unknown Fragment $whoFragment")
            } else {
                val resultCode = activityResult.resultCode
                fragment.m(lastPendingFragment.y, resultCode, activityResult.data)
            }
        }
    }

    /**
     * Shuts the session channel down first and only then clears its close signal.
     */
    override fun release() {
        val sessionChannel = target as SessionChannel
        sessionChannel.shutdown()
        sessionChannel.closeSignal.set(null)
    }

    /**
     * Variant 16 runs a state check and a null check on the in-progress recording before finishing
     * it, with a finish code that depends on whether a pending error exists. Variant 27 treats a
     * ChannelException as a null success and forwards anything else as a failure. Other variants
     * always fail the sink with the error.
     */
    override fun onFailure(e: Throwable?) {
        when (variant) {
            16 -> {
                val recorder = target as VideoRecorder
                StateChecks.checkState(
                    "In-progress recording shouldn't be null", recorder.inProgressRecording != null
                )
                Objects.requireNonNull(recorder.inProgressRecording)
                LogUtil.debug("Recorder", "Encodings end with error: $e")
                recorder.finishRecording(if (recorder.pendingError == null) 8 else 6)
            }

            27 -> {
                val isChannelError = e is ChannelException
                val sink = target as ResultSink
                if (isChannelError) {
                    CallbackDispatcher.complete(null, sink)
                } else {
                    CallbackDispatcher.fail(e, sink)
                }
            }

            else -> {
                CallbackDispatcher.fail(e, target as ResultSink)
            }
        }
    }

    /**
     * Handles accessibility messages given as a map with a type, an optional data map and an
     * optional top-level nodeId. The reply is always null: it is sent early when the host has no
     * message handler, and otherwise once after the type has been handled or ignored.
     */
    override fun onMessage(argument: Any?, result: CursorHandler) {
        val host = target as AccessibilityHost
        if ((host.messageHandler as a_2?) == null) {
            result.reply(null)
            return
        }
        val message = argument as HashMap<*, *>
        // A message without a String type throws here. Unknown types reach the empty branch and
        // still get the null reply.
        val type = message["type"] as String
        val data = message["data"] as HashMap<*, *>?
        when (type) {
            "tooltip" -> {
                // tooltip and announce need the data map, so a missing one throws at data!!. A
                // missing message inside the data map is simply ignored.
                val tooltip = data!!["message"] as String?
                if (tooltip != null) {
                    val handler = host.messageHandler as a_2
                    // Newer platforms show tooltips themselves.
                    if (Build.VERSION.SDK_INT < 28) {
                        val bridge = handler.a as k_2
                        val event: AccessibilityEvent = bridge.d(0, 32)
                        event.text.add(tooltip)
                        bridge.h(event)
                    }
                }
            }

            "announce" -> {
                val announcement = data!!["message"] as String?
                if (announcement != null) {
                    val handler = host.messageHandler as a_2
                    if (Build.VERSION.SDK_INT >= 36) {
                        Log.w(
                            "AccessibilityBridge",
                            "Using AnnounceSemanticsEvent for accessibility is deprecated on Android. Migrate to using semantic properties for a more robust and accessible user experience.\nFlutter: If you are unsure why you are seeing this bug, it might be because you are using a widget that calls this method. See https://github.com/flutter/flutter/issues/165510 for more details.\nAndroid documentation: https://developer.android.com/reference/android/view/View#announceForAccessibility(java.lang.CharSequence)"
                        )
                    }
                    (handler.a as k_2).a.announceForAccessibility(announcement)
                }
            }

            "tap" -> {
                // nodeId is read from the top-level message, not from data, so the tap, focus and
                // longPress actions work without a data map.
                val tapNodeId = message["nodeId"] as Int?
                if (tapNodeId != null) {
                    val handler = host.messageHandler as a_2
                    val nodeId = tapNodeId
                    (handler.a as k_2).g(nodeId, 1)
                }
            }

            "focus" -> {
                val focusNodeId = message["nodeId"] as Int?
                if (focusNodeId != null) {
                    val handler = host.messageHandler as a_2
                    val nodeId = focusNodeId
                    (handler.a as k_2).g(nodeId, 8)
                }
            }

            "longPress" -> {
                val longPressNodeId = message["nodeId"] as Int?
                if (longPressNodeId != null) {
                    val handler = host.messageHandler as a_2
                    val nodeId = longPressNodeId
                    (handler.a as k_2).g(nodeId, 2)
                }
            }

            else -> {}
        }
        result.reply(null)
    }

    /**
     * Forwards the error code unchanged to PolicyHolder.handle, with the target as holder.
     */
    override fun h(error: Int) {
        PolicyHolder.handle(target as PolicyHolder, error)
    }

    /**
     * Turns headers into an array of key/value objects. Both parts are lowercased with
     * Locale.ENGLISH, so the casing rules of the device locale cannot change the result.
     */
    fun headersToJson(headers: HeaderIterable): JSONArray {
        val jsonArray = JSONArray()
        for (header in headers) {
            val jsonObject = JSONObject()
            val key = header.first.lowercase(Locale.ENGLISH)
            val value = header.second.lowercase(Locale.ENGLISH)
            try {
                jsonObject.put("key", key)
                jsonObject.put("value", value)
            } catch (e: JSONException) {
            }
            // Headers whose key matches any filter pattern are left out.
            var filtered = false
            // find matches anywhere in the key, so a pattern such as auth drops a header named
            // authorization too. One hit among the patterns is enough to drop the header.
            for (pattern in (target as PatternList).patterns as ArrayList<Pattern>) {
                if (pattern.matcher(key).find(0)) {
                    filtered = true
                }
                pattern.toString()
            }
            if (!filtered) {
                jsonArray.put(jsonObject)
            }
        }
        return jsonArray
    }

    override fun onRetryFailed() {
        Log.w("InstallReferrer", "Retry failed, service disconnected again.")
    }

    /**
     * Runs the stored block against a wrapper that carries the caller's coroutine context.
     */
    override suspend fun collect(scope: SuspendScope) {
        val wrappedScope = ScopeWrapper(scope, coroutineContext)
        // release sits in finally, so the wrapper is freed even when the block throws.
        try {
            (target as suspend SuspendScope.() -> Unit).invoke(wrappedScope)
        } finally {
            wrappedScope.release()
        }
    }

    /**
     * Only the URL's host is logged; the path and query are dropped. A malformed URL string
     * becomes a RuntimeException, so callers get an unchecked failure rather than a partial log.
     */
    fun buildRequestLog(response: HttpCall): JSONObject {
        val info = response.url as RequestInfo
        val url: URL
        url = try {
            URL(info.urlString)
        } catch (e: MalformedURLException) {
            throw RuntimeException(e)
        }
        val hostDomain: String = url.host
        // The omitted-host list holds no usable entries here; any entry is a failure.
        val iterator = (target as PatternList).omittedHosts.iterator()
        if (iterator.hasNext()) {
            throw Failures.unexpectedElement(iterator)
        }
        val method = response.method as String
        val jsonObject = JSONObject()
        // Status, duration, size and timing are written as -1 or empty placeholders, and only
        // host, verb and filtered request headers carry real values. A JSON error stops the
        // remaining puts, but the partly filled object is still returned.
        try {
            jsonObject.put("protocol", "")
            jsonObject.put("requestUrl", hostDomain)
            jsonObject.put("httpVerb", method)
            jsonObject.put("httpStatusCode", "-1")
            jsonObject.put("callDurationMs", -1)
            jsonObject.put("responseSizeBytes", -1)
            jsonObject.put("sentRequestAt", -1)
            jsonObject.put("receivedResponseAt", -1)
            jsonObject.put("requestHeaders", headersToJson(response.headers as HeaderIterable))
            jsonObject.put("throwableMessage", "")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject
    }

    /**
     * Converts bytes to kilobytes with a fractional result, e.g. 1536 bytes gives 1.5.
     */
    fun updateUsage(bytes: Long) {
        (target as MemoryMeter).kilobytes = bytes / 1024.0
    }

    /**
     * For type rageTap the activity comes from properties, which must then be non-null or !!
     * throws. Other types use the session's last label, and the built event is flagged before it
     * is appended to the session's tag list.
     */
    fun trackRageTap(
        type: String, value: Float, properties: HashMap<*, *>?
    ) {
        Loggers.get("rageClickDetector")
        Objects.toString(properties)
        val isRageTap = "rageTap" == type
        val eventSession = target as EventSession
        val act =
            if (isRageTap) properties!!["activity"] as String? else eventSession.lastLabel()
        val uxEvent = RageTapEvent(
            type, value, act, properties
        )
        uxEvent.flagged = true
        (eventSession.tags as ArrayList<Any?>).add(uxEvent)
    }

    /**
     * Fills eventObject with the name, filtered properties, screen, time and timeline offset, then
     * appends it to the session's JSON tags. Only a null name stops this; breaking a limit shrinks
     * the properties but never drops the event.
     */
    fun appendEvent(
        eventName: String?, eventObject: JSONObject, properties: Map<*, *>?
    ) {
        val session = target as EventSession
        if (eventName == null) return
        try {
            val propertiesJson = JSONObject()
            val limits = LimitsConfig.eventLimits
            var index = 0
            // limits holds three numbers: events allowed per session, properties allowed per
            // event, and the longest key or value in UTF-8 bytes.
            val maxEvents = limits[0]
            val maxProperties = limits[1]
            val maxLength = limits[2]

            // Properties are only attached while the event and name limits are respected.
            if ((session.keys as ArrayList<*>).size < maxEvents && utf8ByteLength(eventName) <= 255) {
                // With a property limit of 3, two properties are checked one by one, while five
                // produce a single overload entry stating the count instead. Both cases apply only
                // inside the event-count and name-length gate.
                if (properties != null && properties.size <= maxProperties) {
                    // Each entry is kept only if both its key text and its value text fit within
                    // maxLength UTF-8 bytes. A two-byte character such as é counts twice, so a
                    // six-character value containing three of them needs 9 bytes.
                    for (entry in properties.entries) {
                        val keyVal = entry.key
                        val value = entry.value
                        if (index >= maxProperties) {
                            Objects.toString(keyVal)
                            Objects.toString(value)
                        } else if (utf8ByteLength(keyVal.toString()) > maxLength) {
                            Objects.toString(keyVal)
                            Objects.toString(value)
                        } else if (utf8ByteLength(value.toString()) > maxLength) {
                            Objects.toString(keyVal)
                            Objects.toString(value)
                        } else {
                            propertiesJson.put(keyVal.toString(), value.toString())
                        }
                        index++
                    }
                } else if (properties != null) {
                    val message =
                        "Too many properties in this event: " + properties.size + ". Limit is " + maxProperties + "."
                    propertiesJson.put("_UXCam_Overload", message)
                    Loggers.get("UXCam").log(message)
                }
            }

            // An empty name is left out of the object, yet the event is still appended.
            if (eventName.length > 0) {
                eventObject.put("name", eventName)
            }
            eventObject.put("properties", propertiesJson)
            eventObject.put("screen", session.lastLabel())
            eventObject.put("timeStamp", System.currentTimeMillis())
            // The timeline value is 0.0 when timeline tracking is off. Otherwise it is the offset
            // AppContext derives from the session start time.
            eventObject.put(
                "timeline",
                if (SdkState.timelineEnabled) AppContext.timelineSeconds(SessionTimes.startedAt) else 0.0f
            )
            (session.jsonTags as JSONArray).put(eventObject)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Variant 19 treats the list as record rules and installs a text-field occlusion that excludes
     * their screens. Every other variant treats it as a group of gestures that form one rage tap.
     */
    fun handleList(list: ArrayList<*>?) {
        when (variant) {
            19 -> {
                // Collects screens from every rule's screens array. A bad entry is skipped with a
                // stack trace, and the rest are kept.
                val screens = ArrayList<Any?>()
                for (item in list!!) {
                    val rule = item as JSONObject
                    val array = rule.optJSONArray("screens")
                    if (array != null) {
                        for (index in 0 until array.length()) {
                            try {
                                screens.add(array.getString(index))
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
                // The text-field occlusion gets the collected screens with excludeScreens set, so
                // the screens act as exclusions rather than targets.
                val builder = OptionsBuilder(13)
                builder.screens = screens
                builder.excludeScreens = true
                val occlusion = TextFieldOcclusion(builder)
                (target as OcclusionManager).add(occlusion)
                try {
                    // Lazily creates the core module, the service bundle and then the container
                    // singleton, in that order, because the container needs the other two. The
                    // same chain appears in resolveServerUrl.
                    if (SdkContainer.instance == null) {
                        if (CoreModule.instance == null) {
                            CoreModule.instance = CoreModule()
                        }
                        val core = CoreModule.instance!!
                        if (ServiceBundle.instance == null) {
                            ServiceBundle.instance = ServiceBundle(4)
                        }
                        val bundle = ServiceBundle.instance!!
                        SdkContainer.instance = SdkContainer(core, bundle)
                    }
                    val container = SdkContainer.instance!!
                    if (container.settings().occlusion().occludeAllTextFields && SdkState.ordinalOf(1) == 0) {
                        Log.i("UXCam: Occlusion", "Occlusion has been set on All Text Fields from Backend")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            else -> {
                // A null or empty list is ignored. Each gesture is marked as part of a rage tap,
                // and one event for the whole group is reported using the first gesture.
                if (list != null && !list.isEmpty()) {
                    val session = target as ClickSession
                    for (item in list) {
                        (item as GestureEvent).rageTap = true
                        Loggers.get("rageClickDetector")
                    }
                    Loggers.get("rageClickDetector")
                    val properties = HashMap<String, Any?>()
                    // Formatting with Locale.ENGLISH keeps a dot as the decimal separator, so
                    // toFloat can parse the string back. The round trip rounds to three places,
                    // e.g. 4.56789 becomes 4.568.
                    val offset = String.format(
                        Locale.ENGLISH, "%.3f",
                        (list[0] as GestureEvent).timestamp - session.clock.startTime
                    ).toFloat()
                    val activity = (list[0] as GestureEvent).activity
                    properties["activity"] = activity ?: ""
                    // The event goes through the session's own dispatcher, whose target must be an
                    // EventSession for trackRageTap to succeed.
                    session.dispatcher.trackRageTap("rageTap", offset, properties)
                }
            }
        }
    }

    /**
     * Replaces all rules. The manager's rule lists and its last rule and last screen are cleared
     * first, and then each rule is sorted as default, record or screen-specific. Screen rules
     * apply at once, while the default rule waits until the end because it depends on which record
     * rules were seen.
     */
    fun applyOcclusionRules(rules: JSONArray, isRecording: Boolean) {
        val manager = target as OcclusionManager
        val recordRules = ArrayList<JSONObject>()
        try {
            manager.appliedRules.clear()
            var rule: OcclusionRule? = null
            manager.lastRule = null
            manager.screenRules.clear()
            manager.lastScreen = null
            manager.blurRules.clear()
            manager.occlusionRules.clear()
            manager.textRules.clear()
            var defaultRule: JSONObject? = null
            for (index in 0 until rules.length()) {
                // Each element is re-parsed from its string form, so both JSONObject entries and
                // JSON text strings are accepted. A parse failure reaches the outer catch and ends
                // the loop, and then the default rule is not applied.
                val text = rules.get(index).toString()
                val ruleObject = JSONObject(text)
                if (ruleObject.optBoolean("isDefault", false)) {
                    // If several rules are marked default, the last one wins.
                    defaultRule = ruleObject
                } else if ("record" == ruleObject.optString("rule", "")) {
                    recordRules.add(ruleObject)
                } else {
                    applyScreenRule(ruleObject, isRecording)
                }
            }
            if (defaultRule != null) {
                // Without record rules the default covers every screen. occlude becomes a plain
                // screen occlusion, blur becomes a blur config with no screen list, and any other
                // type adds nothing.
                if (recordRules.isEmpty()) {
                    val type = defaultRule.optString("rule", "occlude")
                    try {
                        if (type == "occlude") {
                            val builder = OcclusionRuleBuilder()
                            builder.hideGestures = !isRecording
                            rule = ScreenOcclusion(builder)
                        } else if (type == "blur") {
                            rule = createBlurConfig(defaultRule, null, true, isRecording)
                        }
                        if (rule != null) {
                            manager.add(rule)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    applyDefaultRule(defaultRule, recordRules, isRecording)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Applies the default rule with the screens named by record rules as exclusions. For example,
     * record rules for Login and Pay produce an occlusion whose screens are [Login, Pay] with
     * excludeScreens set. With an empty list, excludeScreens stays unset.
     */
    fun applyDefaultRule(rule: JSONObject, recordRules: ArrayList<*>, isRecording: Boolean) {
        val type = rule.optString("rule", "occlude")
        val screens = ArrayList<Any?>()
        for (item in recordRules) {
            val recordRule = item as JSONObject
            val array = recordRule.optJSONArray("screens")
            if (array != null) {
                for (index in 0 until array.length()) {
                    try {
                        screens.add(array.getString(index))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        // A builder error is printed and yields null, so nothing is added to the manager.
        val occlusionRule: OcclusionRule? = try {
            if (type == "occlude") {
                val builder = OcclusionRuleBuilder()
                builder.hideGestures = !isRecording
                builder.screens = screens
                if (!screens.isEmpty()) {
                    builder.excludeScreens = true
                }
                ScreenOcclusion(builder)
            } else if (type == "blur") {
                createBlurConfig(rule, screens, true, isRecording)
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (occlusionRule != null) {
            (target as OcclusionManager).add(occlusionRule)
        }
    }

    fun applySettings(settings: JSONObject, isRecording: Boolean) {
        // When occludeAllTextFields is set, one text-field occlusion with default options and no
        // screen list is added.
        val occludeAllTextFields = settings.optBoolean("occludeAllTextFields", false)
        val manager = target as OcclusionManager
        if (occludeAllTextFields) {
            val builder = OptionsBuilder(13)
            manager.add(TextFieldOcclusion(builder))
        }
        // Each excluded screen becomes its own exclusion rule, stored in the core module's
        // screenOcclusions rather than in this manager. The core singleton is created on first
        // use.
        val excludedScreens = settings.optJSONArray("screensNotToOcclude")
        if (excludedScreens != null) {
            val length = excludedScreens.length()
            for (index in 0 until length) {
                try {
                    val screen = excludedScreens.get(index).toString()
                    val builder = OcclusionRuleBuilder()
                    builder.screens = Collections.singletonList(screen)
                    builder.hideGestures = !isRecording
                    builder.excludeScreens = true
                    val occlusion = ScreenOcclusion(builder)
                    if (CoreModule.instance == null) {
                        CoreModule.instance = CoreModule()
                    }
                    val core = CoreModule.instance!!
                    core.screenOcclusions.add(occlusion)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        // Each screen to occlude becomes a separate single-screen rule on the manager. A bad entry
        // is skipped, and later entries are still processed.
        val occludedScreens = settings.optJSONArray("screensToOcclude")
        if (occludedScreens != null) {
            val length = occludedScreens.length()
            for (index in 0 until length) {
                try {
                    val screen = occludedScreens.get(index).toString()
                    val builder = OcclusionRuleBuilder()
                    builder.screens = Collections.singletonList(screen)
                    builder.hideGestures = !isRecording
                    manager.add(ScreenOcclusion(builder))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Maps a cursor name to an Android PointerIcon type and applies it to the handler's view. The
     * name table is built on the first call and cached in CursorHandler.cursorTypes, so later
     * calls only look names up.
     */
    fun setCursor(kind: String) {
        val handler = target as CursorHandler
        val view = handler.view as PointerHost
        val cursorTypes = CursorHandler.cursorTypes
        val basic = 1000
        if (cursorTypes == null) {
            val map = CursorMap(0)
            // Several names share a type: move uses the allScroll value 1013, noDrop uses the
            // forbidden value 1012, and the resize directions collapse to four types.
            map.put("alias", 1010)
            val allScroll = 1013
            map.put("allScroll", allScroll)
            map.put("basic", basic)
            map.put("cell", 1006)
            map.put("click", 1002)
            map.put("contextMenu", 1001)
            map.put("copy", 1011)
            val forbidden = 1012
            map.put("forbidden", forbidden)
            map.put("grab", 1020)
            map.put("grabbing", 1021)
            map.put("help", 1003)
            map.put("move", allScroll)
            map.put("none", 0)
            map.put("noDrop", forbidden)
            map.put("precise", 1007)
            map.put("text", 1008)
            val resizeColumn = 1014
            map.put("resizeColumn", resizeColumn)
            val resizeRow = 1015
            map.put("resizeDown", resizeRow)
            val resizeUpRightDownLeft = 1016
            map.put("resizeDownLeft", resizeUpRightDownLeft)
            val resizeUpLeftDownRight = 1017
            map.put("resizeDownRight", resizeUpLeftDownRight)
            map.put("resizeLeft", resizeColumn)
            map.put("resizeLeftRight", resizeColumn)
            map.put("resizeRight", resizeColumn)
            map.put("resizeRow", resizeRow)
            map.put("resizeUp", resizeRow)
            map.put("resizeUpDown", resizeRow)
            map.put("resizeUpLeft", resizeUpLeftDownRight)
            map.put("resizeUpRight", resizeUpRightDownLeft)
            map.put("resizeUpLeftDownRight", resizeUpLeftDownRight)
            map.put("resizeUpRightDownLeft", resizeUpRightDownLeft)
            map.put("verticalText", 1009)
            map.put("wait", 1004)
            map.put("zoomIn", 1018)
            map.put("zoomOut", 1019)
            CursorHandler.cursorTypes = map
        }
        // Unknown names fall back to 1000, the arrow type, while none maps to 0, the null pointer
        // type.
        val iconType = CursorHandler.cursorTypes!!.getOrDefault(kind, basic) as Int
        view.setPointerIcon(PointerIcon.getSystemIcon((handler.view as ViewContext).context, iconType))
    }

    /**
     * Builds a rule limited to the listed screens and logs each one. The screens act as targets,
     * not exclusions, because excludeScreens stays unset here and createBlurConfig receives
     * recordingMode false.
     */
    fun applyScreenRule(rule: JSONObject, isRecording: Boolean) {
        val type = rule.optString("rule", "occlude")
        val screens = ArrayList<Any?>()
        val array = rule.optJSONArray("screens")
        if (array != null) {
            for (index in 0 until array.length()) {
                try {
                    val screen = array.getString(index)
                    SdkState.log(8, "Occlusion has been set on $screen")
                    screens.add(screen)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        // An unknown rule type or a builder error leaves occlusionRule null and the manager
        // unchanged.
        val occlusionRule: OcclusionRule? = try {
            if (type == "occlude") {
                val builder = OcclusionRuleBuilder()
                builder.hideGestures = !isRecording
                builder.screens = screens
                ScreenOcclusion(builder)
            } else if (type == "blur") {
                createBlurConfig(rule, screens, false, isRecording)
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (occlusionRule != null) {
            (target as OcclusionManager).add(occlusionRule)
        }
    }

    /**
     * Returns the free bytes on the volume that holds the output file's parent directory. Any
     * RuntimeException, including a missing parent caught at !!, is logged and reported as
     * Long.MAX_VALUE. The AssertionError thrown for a null target is an Error and is not caught.
     */
    fun getAvailableBytes(): Long {
        val outputOptions = target as OutputTarget?
        var availableBytes: Long
        try {
            if (outputOptions == null) {
                throw AssertionError("Unknown OutputOptions: $outputOptions")
            }
            val parentFile = outputOptions.settings.file.parentFile!!
            val path = parentFile.path
            availableBytes = StatFs(path).availableBytes
        } catch (e: RuntimeException) {
            LogUtil.warn("OutputStorageImpl", "Fail to access the available bytes.", e)
            availableBytes = Long.MAX_VALUE
        }
        return availableBytes
    }

    /**
     * With a locale, resources come from a copy of the configuration carrying that locale; without
     * one, the base context is used. The package name always comes from the base context, and
     * getIdentifier returns 0 for an unknown name, which maps to null.
     */
    fun getLocalizedString(
        name: String?,
        locale: String?
    ): String? {
        val localeContext = target as LocaleContext
        var context = localeContext.context
        if (locale != null) {
            val newLocale = LocaleContext.localeFor(locale)
            val configuration = Configuration(
                localeContext.context.getResources()
                    .getConfiguration()
            )
            configuration.setLocale(newLocale)
            context = localeContext.context.createConfigurationContext(configuration)
        }

        val packageName: String = localeContext.context.getPackageName()
        val id = context.getResources().getIdentifier(name, "string", packageName)
        return if (id != 0) context.getResources().getString(id) else null
    }

    /**
     * Installs the new listener, cancels each pending callback before emptying the list, and drops
     * the pending request. A null listener simply detaches the current one.
     */
    fun resetCallback(listener: RecorderListener?) {
        val callbackHolder = target as ListenerHolder
        callbackHolder.listener = listener
        val iterator = (callbackHolder.pendingCallbacks as LinkedList<*>).iterator()
        while (iterator.hasNext()) {
            (iterator.next() as PendingCallback).cancel()
        }
        (callbackHolder.pendingCallbacks as LinkedList<*>).clear()
        callbackHolder.pendingRequest = null
    }

    /**
     * Wraps a fresh snapshot from the source in an event with new, empty metadata.
     */
    fun createTimelineEvent(): TimelineEvent {
        val snapshot = (target as TimelineSource).snapshot()
        val metadata = TimelineMeta()
        val event = TimelineEvent(snapshot)
        event.meta = metadata
        return event
    }

    companion object {
        @JvmStatic
        fun utf8ByteLength(str: String): Int {
            return str.toByteArray(StandardCharsets.UTF_8).size
        }

        /**
         * Resolves the server URL for the given app key.
         *
         * The part after the first '-' selects the region, and the last 10 hex
         * chars of the key's SHA-256 digest form the sub-domain.
         */
        @JvmStatic
        @Throws(NoSuchAlgorithmException::class)
        fun resolveServerUrl(appKeyWithRegion: String): String {
            var serverRegion = ""
            // With limit 2 only the first dash splits. abc-eu gives region eu, a-b-c gives b-c,
            // and a key without a dash gives null, which is replaced by us.
            val split = appKeyWithRegion.split("-", limit = 2)
            val appKey = split.getOrNull(0)
            var regionPart = split.getOrNull(1)
            if (regionPart == null) {
                regionPart = "us"
            }
            // The digest covers the whole input string, region suffix included, so the same key
            // with different suffixes yields different sub-domains.
            val bytes = appKeyWithRegion.toByteArray(Charsets.UTF_8)
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            val hexString = digest.joinToString("") { "%02x".format(it) }
            val length = hexString.length
            // The last 10 hex characters are kept. SHA-256 always gives 64 hex characters, so this
            // is substring(54).
            val subDomain = hexString.substring(length - (if (10 > length) length else 10))

            if (SdkContainer.instance == null) {
                if (CoreModule.instance == null) {
                    CoreModule.instance = CoreModule()
                }
                val core = CoreModule.instance!!
                if (ServiceBundle.instance == null) {
                    ServiceBundle.instance = ServiceBundle(4)
                }
                val bundle = ServiceBundle.instance!!
                SdkContainer.instance = SdkContainer(core, bundle)
            }
            val container = SdkContainer.instance!!
            // The URL table is created on first use and stored on the container, so later calls
            // reuse it.
            var urlConfig = container.urlConfig
            if (urlConfig == null) {
                urlConfig = UrlConfig(UrlTable(27))
                container.urlConfig = urlConfig
            }
            try {
                // The region name is read from the app's manifest meta-data. When the package or
                // the key is missing, serverRegion stays empty.
                val info: ApplicationInfo = AppContext.getCurrentContext().packageManager
                    .getApplicationInfo(AppContext.getCurrentContext().packageName, PackageManager.GET_META_DATA)
                val bundle: BaseBundle? = info.metaData
                val string = bundle?.getString("UXCamServerRegion")
                if (string != null) {
                    serverRegion = string
                }
            } catch (e: PackageManager.NameNotFoundException) {
            }

            // An unknown or missing server region falls back to region code 1.
            val regionCodes = IntArray(2)
            // Only the first two entries of SdkState.REGIONS are compared against the configured
            // name.
            System.arraycopy(SdkState.REGIONS, 0, regionCodes, 0, 2)
            var matchedRegion = 0
            for (index in 0 until 2) {
                val code = regionCodes[index]
                if (SdkState.regionKey(code) == serverRegion) {
                    matchedRegion = code
                    break
                }
            }
            val regionCode = if (matchedRegion != 0) matchedRegion else 1
            // The base URL is looked up under the region key and falls back to the production
            // entry. If neither exists, !! throws.
            val urls = urlConfig.urls as Map<*, *>
            var baseUrl = urls[SdkState.regionKey(regionCode)] as String?
            if (baseUrl == null) {
                baseUrl = urls["production"] as String?
            }
            // A blank region part, as in abc-, falls back to us in the template.
            return baseUrl!!
                .replace("{region}", if (!regionPart.isBlank()) regionPart else "us")
                .replace("{subDomain}", subDomain)
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun createBlurConfig(
            occlusionRule: JSONObject,
            screens: ArrayList<*>?,
            recordingMode: Boolean,
            isRecording: Boolean
        ): BlurRedaction {
            // getJSONObject throws when the config object is missing, and the callers shown catch
            // that. A missing radius uses LimitsConfig.defaultBlurRadius.
            val radius = occlusionRule.getJSONObject("config").optInt("radius", LimitsConfig.defaultBlurRadius)

            val builder = BlurConfigBuilder()
            builder.radius = radius
            builder.hideGestures = !isRecording

            if (screens != null && !screens.isEmpty()) {
                builder.screens = screens
            }

            // Screens become exclusions only in recordingMode. applyDefaultRule passes true and
            // applyScreenRule passes false, so the same list means either every screen except
            // these or only these.
            if (recordingMode && screens != null && !screens.isEmpty()) {
                builder.excludeScreens = true
            }

            return BlurRedaction(builder)
        }

        /**
         * Depth-first walk that notifies global-position listeners on each placed node that is
         * idle with nothing pending. It then recurses into all children, whatever the parent's own
         * state.
         */
        @JvmStatic
        fun dispatchGlobalPositionRecursive(layoutNode: LayoutTreeNode) {
            val layoutState: NodeLayoutState = layoutNode.layoutState

            // 5 is the idle layout stage; 0x100 marks global-position-aware nodes.
            if (layoutState.stage == 5 && !layoutState.layoutPending && !layoutState.measurePending && layoutNode.isPlaced) {
                val head = layoutNode.nodes.head as ModifierNode
                if ((head.aggregateChildKindSet and 0x100) != 0) {
                    var node: ModifierNode? = head
                    while (node != null) {
                        if ((node.kindSet and 0x100) != 0 && node is GlobalPositionModifier) {
                            // 256 is the same 0x100 kind bit tested above.
                            val coordinator = PositionUtils.requireCoordinator(node, 256)
                            (node.element as GloballyPositionedListener).onGloballyPositioned(coordinator)
                        }
                        // The aggregate set covers this node and those after it in the chain, so a
                        // clear bit means no later node can match and the walk stops early.
                        if ((node.aggregateChildKindSet and 0x100) == 0) {
                            break
                        }
                        node = node.child
                    }
                }
            }

            var i = 0
            // The dispatch flag is cleared even when the node was skipped above.
            layoutNode.needsOnPositionedDispatch = false
            val children = layoutNode.children()
            val count = children.size
            // The count check is needed because a do-while runs its body before the condition and
            // would read content[0] of an empty vector.
            if (count > 0) {
                val content = children.content
                do {
                    dispatchGlobalPositionRecursive(content[i] as LayoutTreeNode)
                } while (++i < count)
            }
        }
    }
}
