/*
 * Captures each still-reachable surface onto the job's canvas, then draws a box and red fills over
 * the job's rects. It then binds the layer to the job and finishes the tracker with the job's key.
 * Any exception finishes it with null instead, and the bitmap is recycled on both paths.
 */
package app.render2

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.view.SurfaceView
import app.capture.SurfaceCaptureJob
import app.channel.ChannelClient
import app.drawing.Box
import app.highlight.HighlightSource
import app.layer.TargetLayer
import app.render.RenderUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.SurfaceHighlightJob(
    arg: HighlightController,
    activity: Activity,
    highlight: TargetLayer,
    bitmap: Bitmap) {

    val job = arg

    try {
        // References whose get returns null are dropped, so only surfaces still held are captured.
        val delaySurfaces: List<SurfaceView> =
            job.surfaceRefs.mapNotNull { ref ->
                ref.get()
            }

        for (view in delaySurfaces) {
            val capture = ChannelClient(
                view,
                job.canvas,
                highlight.delegate,
                4
            )
            // Each capture completes in its client's context before the next starts, so surfaces
            // are drawn in list order.
            withContext(capture.context) {
                SurfaceCaptureJob(capture)
            }
        }

        Box(HighlightSource.DEFAULT, 27).draw(
            activity,
            job.canvas,
            job.rects
        )

        if (job.rects.isNotEmpty()) {
            val paint = Paint().apply {
                color = Color.RED
                strokeWidth = 3f
                style = Paint.Style.FILL
            }

            for (rect in job.rects) {
                job.canvas.drawRect(rect, paint)
            }
            RenderUtils.report(highlight)

            job.rects.toString()
        }

        TargetLayer.bind(highlight, job)

        job.tracker.finish(job.key)

        bitmap.recycle()

    } catch (e: Exception) {
        RenderUtils.report(this)

        e.message

        // Coroutine cancellation is an Exception, so a cancelled capture also ends here with a
        // null finish.
        job.tracker.finish(null)
        bitmap.recycle()
    }
}
