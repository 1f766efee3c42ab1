/*
 * Each constructor stores a different kind of object in delegate, and each method casts delegate
 * to the type it expects. A method called on an instance built for another purpose therefore fails
 * with ClassCastException. Some methods pass message channel calls to a Q8.i_2 or control a
 * renderer surface. Others handle HTTP results for a LogCallback, reconnect an install referrer,
 * or keep a lazily created config. The rest manage a list of child nodes, turn a throwable into
 * crash JSON, or measure JPEG data.
 */
package app.datastore

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log

import androidx.camera.core.internal.compat.quirk.LargeJpegImageQuirk

import app.log.ErrorReporter
import app.log.LogCallback
import app.util.StringUtil

import com.google.android.gms.internal.measurement.E1_2

import java.io.IOException
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.CountDownLatch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds a single [delegate]; each member treats it as the type that member works with.
 */
open class InternalApi(@JvmField var delegate: Any?) :
    X9.g_2, O8.E_2, U8.a_2, Y8.f_2, x5.c_2, Z5.f_2, W3.b_2, O.c_2, da.d_2 {

    constructor() : this(null as Any?)

    constructor(throwable: Throwable) : this(throwable as Any?)

    constructor(kind: Int) : this(null as Any?) {
        // Kind 8 holds the looked-up quirk, which may be null. Kind 24 wraps a new da.t_2 in
        // da.u_2. Any other kind holds a v0.d_2 built from 16 empty slots, which is the child list
        // the node methods below cast to.
        delegate = when (kind) {
            8 -> R.a_2.a.i(LargeJpegImageQuirk::class.java) as LargeJpegImageQuirk?
            24 -> da.u_2(da.t_2())
            else -> v0.d_2(arrayOfNulls<Q0.e_2>(16))
        }
    }

    constructor(executor: Q8.b_2, kind: Int) : this(null as Any?) {
        // Only kind 16 stores anything in delegate. Every other kind leaves it null and registers
        // this instance, wrapped in X8.b_2, as the handler of a new channel.
        when (kind) {
            16 -> delegate = P6.A_2(executor, "flutter/system", Y8.l.a, null)
            else -> {
                val handler = X8.b_2(this, 9)
                Y8.r_2(executor, "flutter/sensitivecontent", Y8.x_2.a, null).b(handler)
            }
        }
    }

    /** Builds the device and recording summary sent with a session. */
    constructor(context: Context, taskQueue: L7.b_2, configHolder: InternalApi) : this(null as Any?) {
        // Called only for its side effect: it makes sure configHolder has a config before the
        // summary is built, and the returned config is discarded.
        configHolder.getOrCreateConfig()
        val environment = L7.b_2.g(context)
        // Both counters are read from the same private preferences file and fall back to 0 when
        // the key is missing.
        val sessionCount = context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
            ?.getInt("recorded_session_count", 0) ?: 0
        val videoCount = context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
            ?.getInt("recorded_video_count", 0) ?: 0
        val deviceId = la.l.o(context)
        var buildIdentifier: String? = c8.c1_2.b
        // A null or empty identifier falls back to the app's package name.
        if (buildIdentifier == null || buildIdentifier.isEmpty()) {
            buildIdentifier = context.applicationInfo.packageName
        }
        val deviceType = if (la.l.C(context)) "Tablet" else "Phone"
        // The first element of the returned pair is cast to String, so any other type there
        // throws.
        val appVersion = k8.a_2.e(context).first as String
        // Every value is captured once when the constructor runs. Later changes to the counters
        // are not reflected in this object.
        delegate = JSONObject(
            mapOf(
                "buildIdentifier" to buildIdentifier,
                "deviceId" to deviceId,
                "osVersion" to Build.VERSION.RELEASE,
                "platform" to "android",
                "deviceType" to deviceType,
                "deviceModelName" to Build.MODEL,
                "appVersion" to appVersion,
                "sdkVersion" to "3.7.3",
                "sdkVersionNumber" to "615",
                "sessionsRecordedOnDevice" to sessionCount,
                "videosRecordedOnDevice" to videoCount,
                "environment" to environment.toString(),
            )
        )
    }

    /** Drops children whose node is no longer attached and refreshes the remaining ones. */
    fun removeDetachedChildren() {
        // i only advances when a child is kept, because removing index i moves the next child into
        // that slot.
        var i = 0
        // The size is read again on each pass because k(i) shrinks the list.
        while (i < (delegate as v0.d_2).F) {
            val children = delegate as v0.d_2
            val node = children.x[i] as Q0.e_2
            if (!U0.g_2.m(node.y)) {
                children.k(i)
                node.B()
            } else {
                i++
                node.A()
            }
        }
    }

    override fun a(): Any = X5.j_2((delegate as Z5.e_2).a() as X5.e_2)

    override fun b(result: Any?) {
        result as i0.l?
    }

    override fun c(m_: Y8.m_2): L7.b_2 = (delegate as Q8.i_2).c(m_)

    override fun d(h_: x5.h_2) {
        (delegate as CountDownLatch).countDown()
    }

    /**
     * The failure is logged before l() is called on the held object.
     */
    override fun e(exception: Throwable) {
        Ea.b_2.I(
            "VideoEncoderSession",
            "VideoEncoder configuration failed.",
            exception
        )
        (delegate as U.g_2).l()
    }

    override fun f(call: ha.h_2, response: da.z_2) {
        // Stays null when there is no body or the body is not valid JSON, and that sends the
        // response to onResponse instead of onResult.
        var jSONObjectResult: JSONObject? = null
        try {
            val responseBody: da.A_2? = response.J
            if (responseBody != null) {
                val source: qa.g_2 = responseBody.c()
                val bufferedString = source.use {
                    // x tells how F is stored. With 0, F already holds a parsed media type.
                    // Otherwise F is a string parsed here, and an unparsable string counts as no
                    // media type.
                    val mediaType: da.q_2? = when (responseBody.x) {
                        0 -> responseBody.F as da.q_2?
                        else -> (responseBody.F as String?)?.let { value ->
                            try {
                                E1_2.j(value)
                            } catch (e: IllegalArgumentException) {
                                null
                            }
                        }
                    }
                    // Reads the whole body as text using the value from the media type, or
                    // T9.a_2.a when there is none. use closes the source afterwards.
                    it.I(
                        ea.b_2.s(
                            it,
                            mediaType?.a(T9.a_2.a) ?: T9.a_2.a
                        )
                    )
                }
                jSONObjectResult = JSONObject(bufferedString)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // Replacing the placeholders produces the message "[FAIL] ApiServiceImpl ->
            // Verify():".
            ErrorReporter.report(
                "[#status#] #method#".replace(
                    "#method#",
                    "ApiServiceImpl -> Verify():"
                ).replace("#status#", "FAIL"),
                StringUtil.pairMap(
                    "site_of_error",
                    "try { }"
                ).let {
                    it["reason"] = e.message
                    it
                }
            )
        }
        val callback = delegate as LogCallback
        // Success needs both a parsed body and status 200. For example, a 201 with valid JSON
        // still goes to onResponse.
        if (jSONObjectResult != null && response.G == 200)
            callback.onResult(
                jSONObjectResult,
                response.N,
                response.O
            )
        else
            callback.onResponse(response)
    }

    override fun h(responseCode: Int) {
        Z3.a_2.a(delegate as Z3.a_2, responseCode)
    }

    override fun i(s: String, d_: Y8.d_2?) {
        (delegate as Q8.i_2).o(s, d_, null)
    }

    override fun j() {
        val surface = delegate as O8.F_2
        // Hides the view, hands d back to the current renderer and forgets that renderer, so
        // onResume does nothing until u sets a new one.
        surface.a.setAlpha(0.0f)
        surface.b?.g(surface.d)
        surface.b = null
    }

    override fun k() {
        Log.w("InstallReferrer", "Service disconnected, retrying...")
        val referrer = delegate as Z3.a_2
        // Creates a new client and stores it on the referrer before connecting. Any failure while
        // reconnecting is only logged.
        try {
            val context = referrer.x
            val client = k2.l(context, 2)
            referrer.G = client
            client.f(U0.S_2(referrer, 11))
        } catch (e: Exception) {
            Log.e("InstallReferrer", "Failed to retry connection: " + e.message, e)
        }
    }

    /**
     * Wraps the collector with kind 0, so each emitted store state is unwrapped to its data or its
     * error is rethrown.
     */
    override suspend fun l(h_: X9.h_2) {
        (delegate as X8.d_2).l(DataStoreCollector(h_, 0))
    }

    override fun m(s: String, buffer: ByteBuffer?, e_: Y8.e_2?) {
        (delegate as Q8.i_2).m(s, buffer, e_)
    }

    /**
     * Same as m but without a reply callback.
     */
    override fun n(s: String, buffer: ByteBuffer?) {
        (delegate as Q8.i_2).m(s, buffer, null)
    }

    override fun o(s: String, d_: Y8.d_2?, b_: L7.b_2?) {
        (delegate as Q8.i_2).o(s, d_, b_)
    }

    override fun onResume() {
        val surface = delegate as O8.F_2
        surface.b?.a(surface.d)
    }

    override fun p(call: ha.h_2, e: IOException) {
        (delegate as LogCallback).onFailure(e)
    }

    fun getOrCreateConfig(): Y7.b_2 {
        // The config is created from an empty string on first use. Later calls return that same
        // object, so changes made through it persist.
        if (delegate as Y7.b_2? == null) {
            delegate = Y7.a_2("").a()
        }
        return (delegate as Y7.b_2?)!!
    }

    /** Describes the held throwable; the call stack is cut off after 100 entries. */
    fun toCrashJson(): JSONObject {
        val throwable = delegate as Throwable
        val name = throwable.javaClass.name
        val message = throwable.message ?: ""
        val stackTrace = throwable.stackTrace
        val lines = ArrayList<String>(stackTrace.size)
        for (element in stackTrace) {
            lines.add(element.toString())
        }
        val json = JSONObject()
        json.put("UnhandledExceptionName", name)
        json.put("UnhandledExceptionReason", message)
        val array = JSONArray()
        // At most 100 stack lines are copied. After the line at index 99 the stop marker is added
        // and the loop ends.
        for ((index, line) in lines.withIndex()) {
            array.put(line)
            if (index >= 99) {
                array.put("---BACKTRACE STOPPED AT 100 ENTRIES---")
                break
            }
        }
        json.put("UnhandledExceptionCallStack", array)
        return json
    }

    fun updateConfig(config: Y7.b_2) {
        // Copies fields b to f into the existing config instead of replacing it, so anyone holding
        // the earlier returned object sees the new values.
        val current = getOrCreateConfig()
        current.b = config.b
        current.c = config.c
        current.d = config.d
        current.e = config.e
        current.f = config.f
    }

    override fun u(b: io.flutter.embedding.engine.renderer.l?) {
        val surface = delegate as O8.F_2
        // Releases d from the previous renderer before storing b. Passing null only detaches.
        surface.b?.g(surface.d)
        surface.b = b
    }

    fun updateConfigValue(value: String) {
        getOrCreateConfig().b = value
    }

    /** Passes the call to every child and reports whether any of them returned true. */
    fun dispatchToChildren(
        map: LinkedHashMap<*, *>,
        parentCoordinates: S0.g_2,
        input: O8.r_2,
        flag: Boolean,
    ): Boolean {
        val children = delegate as v0.d_2
        val size = children.F
        var result = false
        // The do-while runs only when size is above 0. result sits on the right of ||, so x is
        // called on every child even after one has returned true.
        if (size > 0) {
            val items = children.x
            var i = 0
            do {
                result = (items[i] as Q0.e_2).x(map, parentCoordinates, input, flag) || result
            } while (++i < size)
        }
        return result
    }

    fun removeEmptyChildren(input: O8.r_2) {
        val children = delegate as v0.d_2
        // Walks backwards so that removing index i never shifts a child that has not been checked
        // yet.
        for (i in children.F - 1 downTo 0) {
            if ((children.x[i] as Q0.e_2).F.F == 0) {
                children.k(i)
            }
        }
    }

    /**
     * Length of the JPEG data in [bytes]. When the quirk applies, the segments are walked up to
     * the start of scan and the data ends after the following end-of-image marker; otherwise,
     * or when no such marker is found, the whole array is used.
     */
    fun jpegLength(bytes: ByteArray): Int {
        // The quirk must be present, and then any one of three checks applies: the brand and model
        // check, e(), or data larger than 10000000 bytes.
        if (delegate as LargeJpegImageQuirk? != null &&
            ("Samsung".equals(Build.BRAND, ignoreCase = true) &&
                LargeJpegImageQuirk.a.contains(Build.MODEL.uppercase(Locale.US)) ||
                LargeJpegImageQuirk.e() || bytes.size > 10000000)
        ) {
            // Starts at 2 to skip the image's opening marker. Each step needs 4 bytes: the marker
            // pair and a 2-byte length.
            var offset = 2
            while (offset + 4 <= bytes.size) {
                // If the byte where a marker should begin is not -1, the walk stops and the whole
                // array is used.
                if (bytes[offset].toInt() != -1) {
                    break
                }
                // Big-endian length that counts its own 2 bytes. For example, bytes 0x00 0x10 give
                // 16, so the next marker is read at offset + 18.
                val segmentLength =
                    ((bytes[offset + 2].toInt() and 0xff) shl 8) or (bytes[offset + 3].toInt() and 0xff)
                if (bytes[offset + 1].toInt() == -38) {
                    // Searches from the scan segment's length field for the end-of-image marker
                    // and returns the index just past it. For example, a marker found at 5000
                    // gives 5002.
                    var pos = offset + 2
                    while (pos + 2 <= bytes.size) {
                        if (bytes[pos].toInt() == -1 && bytes[pos + 1].toInt() == -39) {
                            return pos + 2
                        }
                        pos++
                    }
                    return bytes.size
                }
                offset += segmentLength + 2
            }
        }
        return bytes.size
    }

    companion object {

        @JvmStatic
        fun getTotalMemoryMb(context: Context): Int {
            // totalMem is in bytes, and dividing by 1048576 gives whole mebibytes. For example,
            // 4294967296 bytes gives 4096.
            val memoryInfo: ActivityManager.MemoryInfo =
                ActivityManager.MemoryInfo()
            return (
                (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).let {
                    it.getMemoryInfo(memoryInfo)
                    memoryInfo
                }.totalMem / 1048576
                ).toInt()
        }
    }
}
