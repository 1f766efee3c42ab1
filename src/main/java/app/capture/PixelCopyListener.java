package app.capture;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.SurfaceView;

/**
 * Receives the PixelCopy result: on success draws the copied bitmap onto the canvas at the
 * view's offset, then stops the handler's looper and reports whether the copy succeeded.
 */
public final class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener{
    public final Bitmap bitmap;
    public final int[] pixels;
    public final SurfaceView view;
    public final Canvas canvas;
    public final Handler handler;
    public final Lambda callback;

    @Override  // PixelCopy.OnPixelCopyFinishedListener
    public final void onPixelCopyFinished(int copyResult) {
        if (copyResult == PixelCopy.SUCCESS) {
            // Anti-aliasing and filtering, so a scaled bitmap is smoothed.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setFilterBitmap(true);
            float x = pixels[0];
            float y = pixels[1];
            float width = x + view.getWidth();
            float height = y + view.getHeight();
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(x, y, width, height), paint);
        }

        // The looper is stopped on success and failure alike, before the callback runs.
        handler.getLooper().quitSafely();
        ((Function1) callback).invoke(copyResult == PixelCopy.SUCCESS);
    }

    public PixelCopyListener(Function1 listener, Bitmap bitmap, Canvas canvas, Handler handler, SurfaceView view, int[] pixels) {
        this.bitmap = bitmap;
        this.pixels = pixels;
        this.view = view;
        this.canvas = canvas;
        this.handler = handler;
        this.callback = (Lambda) listener;
    }
}
