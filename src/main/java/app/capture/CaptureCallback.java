package app.capture;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import io.flutter.embedding.android.FlutterSurfaceView;

import callbacks.ResultCallback;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

/**
 * Handles the PixelCopy result for a Flutter surface view: on success it reports success at once,
 * on failure it posts a WebViewTask to the main thread that draws the Flutter renderer's bitmap.
 */
public final class CaptureCallback extends Lambda implements Function1{
    public final ResultCallback resultCallback;
    public final FlutterSurfaceView view;
    public final int[] pixels;
    public final Canvas canvas;
    public final Handler handler;

    @Override  // Function1
    public final Object invoke(Object obj) {
        boolean copied = (Boolean) obj;
        ResultCallback callback = this.resultCallback;

        // A failed copy falls back to drawing the Flutter renderer's bitmap. That is posted to the
        // main looper, and that task reports the result.
        if (copied) {
            callback.invoke(true);
        } else {
            // The capture handler is passed on so the fallback can stop its looper once it draws.
            new Handler(Looper.getMainLooper()).post(new WebViewTask(view, pixels, canvas, handler, callback, 0));
        }
        return Unit.INSTANCE;
    }

    public CaptureCallback(FlutterSurfaceView surfaceView, int[] iArr, Canvas canvas, Handler handler, ResultCallback resultCallback2) {
        // Arity 1: this lambda takes only the boolean copy result.
        super(1);
        this.resultCallback = resultCallback2;
        this.view = surfaceView;
        this.pixels = iArr;
        this.canvas = canvas;
        this.handler = handler;
    }
}
