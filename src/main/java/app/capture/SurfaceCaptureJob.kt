/*
 * Captures the host's SurfaceView into the host's canvas, as a suspending function that takes a
 * coroutine scope and returns a Boolean. If the view is not visible, has no size or is not shown,
 * it cancels the passed scope and returns false. Otherwise it suspends until the snapshotter
 * resumes the ResultCallback that wraps the continuation.
 */
package app.capture

import android.graphics.Canvas
import android.view.SurfaceView
import android.view.View
import callback.ResultCallback
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import render.SurfaceSnapshotter
import snapshot.ChannelClient

class SurfaceCaptureJob(
    val host: ChannelClient
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        var captured = false
        try {
            val view = host.view as SurfaceView
            val surfaceView = host.view as SurfaceView

            // Nothing to capture unless the surface is laid out and on screen.
            if (view.visibility != View.VISIBLE || view.width <= 0 || view.height <= 0 || !surfaceView.isShown) {
                scope.cancel()
                return false
            }
            captured = suspendCoroutine<Boolean> { continuation ->
                (host.snapshotter as SurfaceSnapshotter).drawSurfaceSnapshot(
                    surfaceView,
                    host.canvas as Canvas,
                    ResultCallback(
                        continuation,
                        4
                    )
                )
            }
        } catch (e: Exception) {
            // Any exception, including a ClassCastException from the host casts, also cancels the
            // scope; the method then returns false because captured was never assigned.
            scope.cancel()
            e.message
        }
        return captured
    }
}
