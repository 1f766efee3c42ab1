/*
 * Runs one of two jobs chosen by kind, over seven untyped fields. Kind 0 checks that a surface
 * view can be captured, then passes it to a SurfaceSnapshotter with the bitmap, canvas, offset
 * array, handler and result callback. For a Flutter surface view the callback is first wrapped in
 * a CaptureCallback, so a failed copy falls back to drawing the Flutter renderer's bitmap. Any
 * other kind delivers an analyzed image to an ImageAnalysisConsumer. It then completes or fails a
 * CompletionCallback, depending on whether the analysis use case is still attached.
 */
package app.capture;

import callbacks.ResultCallback;

import imaging.ImageAnalysisConsumer;
import imaging.ImageAnalysisUseCase;
import imaging.ImageInfoData;
import imaging.ImageSource;
import imaging.ProcessedImage;

import camera.SensorData;

import io.flutter.embedding.android.FlutterSurfaceView;

import errors.CameraException;

import concurrent.CompletionCallback;

import util.RenderUtils;

import render.SurfaceSnapshotter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceView;

/**
 * Runnable shared by two tasks: kind 0 captures a surface view into a bitmap that is drawn on a
 * canvas, any other kind hands an analyzed image to its consumer and completes the result.
 */
public final class SurfaceCaptureTask implements Runnable{
    /**
     * The field names fit kind 0. For the analysis kind they hold the use case, the source image,
     * a matrix, the analyzed image source, the crop rect, the consumer and the completion
     * callback.
     */
    public final Object owner;
    public final Object view;
    public final Object bitmap;
    public final Object canvas;
    public final Object pixels;
    public final Object handler;
    public final Object callback;
    public final int kind;

    @Override  // Runnable
    public final void run() {
        if (kind != 0) {
            ImageAnalysisUseCase imageAnalysisUseCase = (ImageAnalysisUseCase) owner;
            ImageSource imageSource = (ImageSource) view;
            Matrix matrix = (Matrix) bitmap;
            ImageSource analyzedSource = (ImageSource) canvas;
            Rect rect = (Rect) pixels;
            ImageAnalysisConsumer consumer = (ImageAnalysisConsumer) handler;
            CompletionCallback completion = (CompletionCallback) callback;
            boolean attached = imageAnalysisUseCase.attached;
            if (attached) {
                SensorData sensorData = imageSource.getInfo().getSensorData();
                long timestamp = imageSource.getInfo().getTimestamp();
                int rotation;
                // When rotation has already been applied, the reported rotation is 0. Otherwise
                // the use case's rotationDegrees, for example 90, is passed on unchanged in the
                // ImageInfoData.
                if (imageAnalysisUseCase.rotationApplied) {
                    rotation = 0;
                } else {
                    rotation = imageAnalysisUseCase.rotationDegrees;
                }
                ImageInfoData imageInfoData = new ImageInfoData(sensorData, timestamp, rotation, matrix, imageSource.getInfo().getState());
                ProcessedImage processedImage = new ProcessedImage(analyzedSource, null, imageInfoData);
                // An empty rect leaves the crop unset. For example, Rect(0, 0, 0, 0) is empty and
                // is skipped.
                if (!rect.isEmpty()) {
                    processedImage.setCropRect(rect);
                }
                consumer.accept(processedImage);
                completion.complete(null);
                return;
            }
            // A detached use case gets no image and the completion fails instead, so every path of
            // this branch ends in exactly one complete or fail call.
            completion.fail(new CameraException("ImageAnalysis is detached"));
            return;
        }
        SurfaceSnapshotter snapshotter = (SurfaceSnapshotter) owner;
        SurfaceView surfaceView = (SurfaceView) view;
        Canvas canvas = (Canvas) this.canvas;
        int[] pixels = (int[]) this.pixels;
        Handler handler = (Handler) this.handler;
        ResultCallback resultCallback = (ResultCallback) this.callback;
        Bitmap bitmap = (Bitmap) this.bitmap;

        if (snapshotter.isSurfaceValid(surfaceView)) {
            String className = surfaceView.getClass().getName();
            // The match is on the exact class name, so a subclass of FlutterSurfaceView takes the
            // plain path below without the fallback wrapper.
            if (className.equals("io.flutter.embedding.android.FlutterSurfaceView")) {
                FlutterSurfaceView flutterView = (FlutterSurfaceView) surfaceView;
                CaptureCallback callback = new CaptureCallback(flutterView, pixels, canvas, handler, resultCallback);
                snapshotter.postSnapshot(callback, bitmap, canvas, handler, flutterView, pixels);
            } else {
                snapshotter.postSnapshot(resultCallback, bitmap, canvas, handler, surfaceView, pixels);
            }
        } else {
            // For an invalid surface, the snapshotter is released, the handler's looper is stopped
            // and false is reported, which is the same end state a failed copy reaches.
            RenderUtils.release(snapshotter);
            handler.getLooper().quitSafely();
            resultCallback.invoke(false);
        }
    }

    public SurfaceCaptureTask(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, Object obj7, int kind) {
        this.kind = kind;
        owner = obj;
        view = obj2;
        bitmap = obj3;
        canvas = obj4;
        pixels = obj5;
        handler = obj6;
        callback = obj7;
    }
}
