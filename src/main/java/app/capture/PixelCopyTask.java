/*
 * Runs one of three jobs chosen by kind, over six untyped fields whose real types depend on that
 * kind. Kind 0 requests a PixelCopy of a surface view into a bitmap, and a PixelCopyListener
 * receives the result on the given handler's thread. Kind 1 passes its fields to
 * WebViewApi.mergeEntry. Any other kind resets a named use case on a CameraEngine and then
 * refreshes that engine's session state.
 */
package app.capture;

import camera.ConfigBundle;
import camera.SessionSettings;
import camera.StreamSettings;
import camera.UseCaseBinding;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import preview.PreviewSettings;

import api.WebViewApi;

import device.CameraEngine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.SurfaceView;

import java.util.List;
import java.util.Map;

/**
 * Runnable shared by three tasks: kind 0 requests a PixelCopy of a surface view, kind 1 merges a
 * map entry through the API object, any other kind resets a camera use case.
 */
public final class PixelCopyTask implements Runnable{
    /**
     * The field names fit kind 0 only. For kind 1 they hold the API, two ConfigBundles, two
     * PreviewSettings and a map entry. For other kinds they hold the engine, the use case name,
     * session settings, the binding, stream settings and a list.
     */
    public final Object target;
    public final Object bitmap;
    public final Object handler;
    public final Object callback;
    public final Object config;
    public final Object canvas;
    public final int kind;

    @Override  // Runnable
    public final void run() {
        switch (kind) {
            case 0:
            {
                SurfaceView view = (SurfaceView) target;
                Bitmap bitmap = (Bitmap) this.bitmap;
                Handler handler = (Handler) this.handler;
                Lambda callback = (Lambda) this.callback;
                int[] config = (int[]) this.config;
                Canvas canvas = (Canvas) this.canvas;

                // If request throws, no listener call follows, so the catch stops the handler's
                // looper and reports false itself, which matches what the listener does after a
                // failed copy.
                try {
                    PixelCopyListener pixelCopyListener = new PixelCopyListener((Function1) callback, bitmap, canvas, handler, view, config);
                    PixelCopy.request(view, bitmap,pixelCopyListener, handler);
                } catch (Exception e) {
                    e.getMessage();
                    handler.getLooper().quitSafely();
                    ((Function1) callback).invoke(false);
                }
                break;
            }
            case 1:
                ((WebViewApi) target).mergeEntry((ConfigBundle) bitmap, (ConfigBundle) handler, (PreviewSettings) callback, (PreviewSettings) config, (Map.Entry) canvas);
                break;
            default:{
                CameraEngine cameraInternal = (CameraEngine) target;
                String str = (String) bitmap;
                SessionSettings sessionConfig = (SessionSettings) handler;
                UseCaseBinding binding = (UseCaseBinding) callback;
                StreamSettings camera2Config = (StreamSettings) config;
                List list = (List) canvas;
                cameraInternal.getClass();
                cameraInternal.debugLog("Use case " + str + " RESET", null);

                // The registry is updated before the refresh and update calls run. A capture
                // session is reopened only when state equals 10.
                cameraInternal.useCaseRegistry.updateUseCase(str, sessionConfig, binding, camera2Config, list);
                cameraInternal.refreshUseCases();
                cameraInternal.updateSessionConfig();
                cameraInternal.updateParameters();
                if (cameraInternal.state == 10) {
                    cameraInternal.openCaptureSession();
                }
                break;
            }
        }
    }

    /**
     * Arguments land in fields by position, so callers must pass them in the order that run casts
     * them for the chosen kind.
     */
    public PixelCopyTask(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, int kind) {
        this.kind = kind;
        target = obj;
        bitmap = obj2;
        handler = obj3;
        callback = obj4;
        config = obj5;
        canvas = obj6;
    }

    /**
     * This constructor is a shortcut for kind 0 that maps typed arguments into the generic fields.
     * The view becomes target, and the int array, later read as the x and y offset, becomes
     * config.
     */
    public PixelCopyTask(Function1 listener, Bitmap bitmap, Canvas canvas, Handler handler, SurfaceView view, int[] pixels) {
        this.target = view;
        this.bitmap = bitmap;
        this.handler = handler;
        this.callback = (Lambda) listener;
        this.config = pixels;
        this.canvas = canvas;
        this.kind = 0;
    }
}
