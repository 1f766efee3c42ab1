/*
 * Runs one of four jobs chosen by kind, over five untyped fields. Kind 0 is the fallback that
 * CaptureCallback posts to the main thread when a PixelCopy of a Flutter surface fails. It draws
 * the attached renderer's bitmap onto the shared canvas at the view's offset, then stops the
 * capture handler's looper and reports the outcome. Kind 1 hands its fields to the Sentry
 * ViewHierarchyEventProcessor. Kind 2 and every other kind build a positional argument list and
 * send it on a named message channel through the WebViewApi's messenger and codec. Kind 2 sends a
 * login request, and the rest send an HTTP auth request.
 */
package app.capture;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.embedding.android.FlutterSurfaceView;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

import channel.ChannelClient;

import reply.ReplyCounter;

import messaging.MessageCodec2;
import messaging.Messenger;

import callbacks.ResultCallback;

import api.WebViewApi;

import util.CollectionUtils;

import webview.ReplyHandler;
import webview.WebViewClientHost;
import webview.WebViewHandle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import io.sentry.ILogger;
import io.sentry.android.core.ViewHierarchyEventProcessor;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runnable shared by four tasks: kind 0 draws the Flutter renderer's bitmap onto the canvas,
 * kind 1 runs a view hierarchy snapshot, kind 2 sends a WebView login request and any other
 * kind sends a WebView HTTP auth request over a message channel.
 */
public final class WebViewTask implements Runnable{
    /**
     * The field names fit kind 0 only. For kind 1 they carry an AtomicReference, a View, a list, a
     * CountDownLatch and a logger. For the channel kinds they carry a WebViewHandle, a WebView,
     * and request strings or an HttpAuthHandler.
     */
    public final Object owner;
    public final Object pixels;
    public final Object canvas;
    public final Object handler;
    public final Object callback;
    public final int kind;

    @Override  // Runnable
    public final void run() {
        switch (kind) {
            case 0:
                FlutterSurfaceView view = (FlutterSurfaceView) owner;
                Intrinsics.checkNotNullParameter(view, "$view");
                int[] pixels = (int[]) this.pixels;
                Canvas canvas = (Canvas) this.canvas;
                Intrinsics.checkNotNullParameter(canvas, "$canvas");
                Handler handler = (Handler) this.handler;
                ResultCallback resultCallback = (ResultCallback) this.callback;

                FlutterRenderer attachedRenderer = view.getAttachedRenderer();
                // If there is no renderer, Flutter UI is not showing or there is no bitmap,
                // nothing is drawn, and the looper is stopped before failure is reported.
                if (attachedRenderer != null && attachedRenderer.isDisplayingFlutterUi) {
                    Bitmap bitmap = attachedRenderer.flutterJNI.getBitmap();
                    if (bitmap != null) {
                        Paint paint = new Paint(3);
                        paint.setFilterBitmap(true);
                        // The bitmap is scaled from its full size into a rectangle the size of the
                        // view, placed at the offset. With pixels {10, 20} and a 100 by 50 view,
                        // the target is RectF(10, 20, 110, 70).
                        float width = view.getWidth();
                        float height = view.getHeight();
                        float x = pixels[0];
                        float y = pixels[1];
                        float width2 = x + width;
                        float height2 = y + height;
                        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(x, y, width2, height2), paint);

                        // On both paths the looper is stopped before the callback runs, the same
                        // order PixelCopyListener uses.
                        handler.getLooper().quitSafely();
                        resultCallback.invoke(true);
                        return;
                    }
                }
                handler.getLooper().quitSafely();
                resultCallback.invoke(false);
                return;
            case 1:
                AtomicReference atomicReference = (AtomicReference) this.owner;
                View capturedView = (View) this.pixels;
                List list = (List) this.canvas;
                CountDownLatch countDownLatch = (CountDownLatch) this.handler;
                ILogger iLogger = (ILogger) this.callback;
                ViewHierarchyEventProcessor.captureViewHierarchy(atomicReference, capturedView, list, countDownLatch, iLogger);
                return;
            case 2:
                // Each send gets its own ReplyCounter, which is passed with a number to the
                // ReplyHandler that receives the reply.
                ReplyCounter counter = new ReplyCounter(8);

                WebViewHandle handle = (WebViewHandle) owner;
                WebViewClientHost host = handle.host;
                host.getClass();
                WebView viewArg = (WebView) this.pixels;
                // Each checkNotNullParameter throws if its argument is null, so a missing view,
                // realm or args string stops the task before any channel is built.
                Intrinsics.checkNotNullParameter(viewArg, "viewArg");
                String realmArg = (String) this.canvas;
                Intrinsics.checkNotNullParameter(realmArg, "realmArg");
                String argsArg = (String) this.callback;
                Intrinsics.checkNotNullParameter(argsArg, "argsArg");
                WebViewApi api = host.api;
                api.getClass();
                MessageCodec2 codec = api.getCodec();
                ChannelClient loginChannel = new ChannelClient((Messenger) api.messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest", codec, null);
                // The list goes out in the fixed order handle, view, realm, the string from the
                // handler field, then args. Reordering it changes the message's positional layout.
                loginChannel.send(CollectionUtils.listOf(new Object[] {handle, viewArg, realmArg, (String) this.handler, argsArg}),
                        new ReplyHandler(counter, 22));
                return;
            default:
                ReplyCounter authCounter = new ReplyCounter(8);

                WebViewHandle authHandle = (WebViewHandle) owner;
                WebViewClientHost authHost = authHandle.host;
                authHost.getClass();
                WebView webViewArg = (WebView) this.pixels;
                Intrinsics.checkNotNullParameter(webViewArg, "webViewArg");
                HttpAuthHandler handlerArg = (HttpAuthHandler) this.canvas;
                Intrinsics.checkNotNullParameter(handlerArg, "handlerArg");
                String hostArg = (String) this.handler;
                Intrinsics.checkNotNullParameter(hostArg, "hostArg");
                String authRealmArg = (String) this.callback;
                // The auth realm is checked under the label realmArg, the same label the login
                // branch uses.
                Intrinsics.checkNotNullParameter(authRealmArg, "realmArg");
                WebViewApi authApi = authHost.api;
                authApi.getClass();
                MessageCodec2 authCodec = authApi.getCodec();
                // The auth message carries the handle, WebView, HttpAuthHandler, host and realm in
                // that order, and each of these was checked for null above.
                new ChannelClient((Messenger) authApi.messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest", authCodec,
                        null).send(CollectionUtils.listOf(new Object[] {authHandle, webViewArg, handlerArg, hostArg, authRealmArg}),
                        new ReplyHandler(authCounter, 29));
                return;
        }
    }

    public WebViewTask(Object owner, Object pixels, Object canvas, Object handler, Object callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.pixels = pixels;
        this.canvas = canvas;
        this.handler = handler;
        this.callback = callback;
    }
}
