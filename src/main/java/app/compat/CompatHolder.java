/*
 * A single adapter that stands in for many unrelated callbacks: each instance holds one target
 * object and an integer kind, and every method casts target to the type it expects and forwards to
 * it or reads from it. The constructor that runs fixes the kind and the target, so callers must
 * only use the methods that match the target they built, or the cast fails with
 * ClassCastException. The loader callbacks branch on kind: kind 0 drives a stream period's retry,
 * error and restart handling, and any other kind treats the target as a chunk period. Other
 * methods cover content-info building, layout offsets, an atomic state cell and reflective
 * window-listener registration.
 */
package app.compat;

import accessibility.ViewAction;

import async.PendingResult;

import camera.ImageSource;
import camera.ReleaseGate;

import checks.StateChecks;

import codec.MessageCodec;
import codec.MessageHandler;

import concurrent.CompleterResolver;
import concurrent.ResultCompleter;

import draw.DrawCanvas;
import draw.DrawDefaults;
import draw.DrawParams;

import embedding.RendererHolder;
import embedding.RendererListener;

import errors.CameraException;

import flow.StateCell;
import flow.StateCells;

import function.ValueFunction;

import futures.AsyncTransform;
import futures.CombinedFuture;
import futures.FutureResults;
import futures.ResultCallback;

import geometry.Sizes;

import input.InputContent;

import layout.ContentHolder;
import layout.ItemLayoutParams;
import layout.LayoutHost;
import layout.ResumeListener;

import layoutinfo.LayoutConsumer;

import loader.LoadAction;
import loader.LoadActions;
import loader.LoadCallback;
import loader.Loadable;

import media.LayoutObserver;

import messaging.ReplyCallback;

import platform.ContentInfoHelper;
import platform.QuirkRegistry;

import quirks.QuirkSet;

import render.SurfaceSnapshotter;

import state.FinalState;
import state.IdleState;
import state.LeveledState;
import state.StateSentinels;
import state.ViewState;

import tokens.Tokens;

import unit.Direction;
import unit.FixedDensity;
import unit.ScreenDensity;

import views.ContentBuilder;
import views.ContentPayload;
import views.ViewRegistry;

import window.ConsumerHandler;
import window.ListenerRegistration;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.camera.camera2.internal.compat.quirk.ExtraSupportedSurfaceCombinationsQuirk;
import androidx.camera.camera2.internal.compat.quirk.SmallDisplaySizeQuirk;
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class CompatHolder implements LoadCallback, LayoutObserver, ViewAction, ResumeListener, ResultCallback, ContentBuilder, ScreenDensity, AsyncTransform, CompleterResolver, RendererListener, MessageHandler {
    /**
     * The object every method casts to its own expected type. Its real type depends on which
     * constructor ran and, for the one-argument constructor, on the kind.
     */
    public Object target;
    /**
     * Chooses the branch in the loader callbacks and in the one-argument constructor. The
     * specialised constructors set it themselves to 9, 10, 11 or 27.
     */
    public final int kind;

    /**
     * Sets only the kind and ignores the flag, so target stays null until a caller assigns it.
     */
    public CompatHolder(int kind, boolean flag) {
        this.kind = kind;
    }

    @Override
    public void onChunkCancelled(Loadable loadable, long time1, long time2, boolean flag) {
        // Both branches only cast the loadable, so a loadable of the wrong class for the kind
        // fails with ClassCastException.
        switch (this.kind) {
            case 0:
                StreamLoadable streamLoadable = (StreamLoadable) loadable;
                return;
            default:
                ChunkLoadable chunkLoadable = (ChunkLoadable) loadable;
                return;
        }
    }

    @Override
    public void onLoadCompleted(Loadable loadable, long time1, long time2) {
        // For kind 0 the outcome depends on the period. With a pending position it cancels the
        // wrapper owning this loadable and sets the client status to 1. Otherwise the period is
        // restarted unless it is already marked restarted.
        switch (this.kind) {
            case 0:
                StreamLoadable streamLoadable = (StreamLoadable) loadable;
                StreamPeriod period = (StreamPeriod) this.target;
                if (period.getPendingPosition() != 0) {
                    int i = 0;
                    // Linear search by identity for the wrapper whose load info holds this exact
                    // loadable. Only the first match is cancelled, and no match leaves every
                    // wrapper untouched.
                    while (true) {
                        java.util.ArrayList arrayList = period.loaderWrappers;
                        if (i < arrayList.size()) {
                            LoaderWrapper wrapper = (LoaderWrapper) arrayList.get(i);
                            if (wrapper.loadInfo.loadable == streamLoadable) {
                                wrapper.cancel();
                                break;
                            }
                            i++;
                        } else {
                            break;
                        }
                    }
                    period.client.status = 1;
                    return;
                } else if (period.restarted) {
                    return;
                } else {
                    StreamPeriod.restart(period);
                    return;
                }
            default:
                ChunkLoadable chunkLoadable = (ChunkLoadable) loadable;
                return;
        }
    }

    @Override
    public LoadAction onLoadError(Loadable loadable, long time1, long time2, IOException iOException, int errorCount) {
        switch (this.kind) {
            case 0:
                StreamLoadable streamLoadable = (StreamLoadable) loadable;
                StreamPeriod period = (StreamPeriod) this.target;
                // Before the period has started, the error is kept as the load error rather than
                // as a session error.
                if (period.started) {
                    Throwable cause = iOException.getCause();
                    // Only the direct cause is checked, so a BindException nested deeper goes to
                    // the session-error branch.
                    if (cause instanceof java.net.BindException) {
                        // The counter grows on every bind failure; only the first three retry.
                        if (period.bindRetryCount++ < 3) {
                            return LoadActions.RETRY;
                        }
                    } else {
                        period.sessionError = new SessionException(streamLoadable.channel.address.toString(), iOException);
                    }
                } else {
                    period.loadError = iOException;
                }
                // After three retries the count is 3, so the fourth bind failure skips RETRY and
                // lands here without recording a session error.
                return LoadActions.DONT_RETRY;
            default:
                ChunkLoadable chunkLoadable = (ChunkLoadable) loadable;
                if (!((ChunkPeriod) this.target).released) {
                    ChunkSource chunkSource = ((ChunkPeriod) this.target).chunkSource;
                }
                // For other kinds the load is never retried, whether or not the chunk period is
                // released.
                return LoadActions.DONT_RETRY;
        }
    }

    @Override
    public void postUpdate() {
        StreamPeriod period = (StreamPeriod) this.target;
        // The PeriodTask with code 1 runs later through the period's handler, not inline in this
        // call.
        period.handler.post(new PeriodTask(period, 1));
    }

    @Override
    public void handleMessage(ByteBuffer byteBuffer, ReplyCallback reply) {
        // The decoded value is not used here and no reply is sent through the callback.
        MessageCodec.decode(byteBuffer);
    }

    @Override
    public Object setResult(ResultCompleter completer) {
        CombinedFuture combinedFuture = (CombinedFuture) this.target;
        StateChecks.check("The result can only set once!", combinedFuture.completer == null);
        combinedFuture.completer = completer;
        return "ListFuture[" + this + "]";
    }

    @Override
    public PendingResult apply(Object obj) {
        return FutureResults.immediate(((ValueFunction) this.target).applyValue(obj));
    }

    @Override
    public void onResume() {
    }

    @Override
    public int getChildCount() {
        return ((LayoutHost) this.target).getLeadingPadding();
    }

    /**
     * Builds a fresh IOException from the message, chaining the given error as its cause when
     * present, and stores it as the period's load error, replacing any earlier one.
     */
    public void setLoadError(String message, IOException error) {
        if (error == null) {
            error = new IOException(message);
        } else {
            error = new IOException(message, error);
        }
        ((StreamPeriod) this.target).loadError = error;
    }

    public void reportError(SessionException error) {
        // A recoverable error restarts a period that has not restarted yet. A repeat of it, or any
        // non-recoverable error, is stored as the session error instead.
        boolean recoverable = error instanceof RecoverableSessionException;
        StreamPeriod period = (StreamPeriod) this.target;
        if (recoverable && !period.restarted) {
            StreamPeriod.restart(period);
        } else {
            period.sessionError = error;
        }
    }

    @Override
    public void setLinkUri(Uri uri) {
        // The target must be a ContentInfo.Builder, as the ClipData constructor sets it. The same
        // holds for setExtras, setFlags and build.
        ContentInfoHelper.setLinkUri((ContentInfo.Builder) this.target, uri);
    }

    @Override
    public int getOffsetRight(View view) {
        ItemLayoutParams layoutParams = (ItemLayoutParams) view.getLayoutParams();
        ((LayoutHost) this.target).getClass();
        ItemLayoutParams currentParams = (ItemLayoutParams) view.getLayoutParams();
        return view.getRight() + layoutParams.insets.right + ((ViewGroup.MarginLayoutParams) currentParams).rightMargin;
    }

    @Override
    public void setRenderer(io.flutter.embedding.engine.renderer.l renderer) {
        ((RendererHolder) this.target).renderer = renderer;
    }

    @Override
    public float getFontScale() {
        return ((DrawParams) this.target).density.getFontScale();
    }

    @Override
    public void clearListener() {
        ((RendererHolder) this.target).renderer = null;
    }

    public void flushPending() {
        // Takes and clears the pending value while holding the lock of that same AtomicReference.
        // It refreshes only when a value was pending and it differs from the current one. For
        // example, pending 2 with current 1 refreshes, while pending 1 with current 1, or nothing
        // pending, does nothing.
        ReleaseGate releaseGate = (ReleaseGate) this.target;
        AtomicReference atomicReference = releaseGate.pendingValue;
        synchronized (atomicReference) {
            Integer num = (Integer) releaseGate.pendingValue.getAndSet(null);
            if (num != null && num.intValue() != releaseGate.currentValue()) {
                releaseGate.refresh();
            }
        }
    }

    @Override
    public void consumeResult(Object obj) {
        Void result = (Void) obj;
    }

    @Override
    public void setExtras(Bundle bundle) {
        ContentInfoHelper.setExtras((ContentInfo.Builder) this.target, bundle);
    }

    @Override
    public int getOffsetLeft(View view) {
        ItemLayoutParams layoutParams = (ItemLayoutParams) view.getLayoutParams();
        ((LayoutHost) this.target).getClass();
        ItemLayoutParams currentParams = (ItemLayoutParams) view.getLayoutParams();
        return (view.getLeft() - layoutParams.insets.left) - ((ViewGroup.MarginLayoutParams) currentParams).leftMargin;
    }

    @Override
    public View getChildAt(int index) {
        return ((LayoutHost) this.target).getChildAt(index);
    }

    @Override
    public float getDensity() {
        // Reads the density held by the draw params, which the kind 15 constructor sets to the
        // default fixed density.
        return ((DrawParams) this.target).density.getDensity();
    }

    public ViewState getState() {
        // Reads the state cell that the kind 21 constructor creates.
        return (ViewState) ((StateCell) this.target).getValue();
    }

    @Override
    public boolean dismissView(View view) {
        SwipeDismissBehavior swipeDismissBehavior = (SwipeDismissBehavior) this.target;
        if (swipeDismissBehavior.r(view)) {
            WeakHashMap weakHashMap = ViewRegistry.views;
            int i = 0;
            // i starts as 1 for a right-to-left layout (direction 1) and as 0 otherwise, before
            // being reused for the offset.
            if (view.getLayoutDirection() == 1) {
                i = 1;
            }
            int swipeDirection = swipeDismissBehavior.d;
            // Direction 0 with right-to-left, or direction 1 with left-to-right, moves the view
            // left by its width. Every other pairing moves it right. For example, width 300,
            // direction 0 and left-to-right give +300.
            if ((swipeDirection == 0 && i != 0) || (swipeDirection == 1 && i == 0)) {
                i = -view.getWidth();
            } else {
                i = view.getWidth();
            }
            view.offsetLeftAndRight(i);
            view.setAlpha(0.0f);
            return true;
        }
        return false;
    }

    @Override
    public void setFlags(int flags) {
        ContentInfoHelper.setFlags((ContentInfo.Builder) this.target, flags);
    }

    @Override
    public int getRemainingSpace() {
        // Width minus trailing padding. For example, width 400 and padding 16 give 384.
        LayoutHost host = (LayoutHost) this.target;
        return host.width - host.getTrailingPadding();
    }

    /**
     * Merges a new state into the cell with a compare-and-set loop. From IdleState or the INITIAL
     * sentinel, the new state is taken. From a LeveledState, the higher level wins and a tie keeps
     * the current state. A FinalState is never replaced. Any other current state throws
     * CameraException.
     */
    public void updateState(ViewState viewState) {
        Object next;
        Object current;
        StateCell stateCell;
        // A null argument fails here, before the cell is read.
        Intrinsics.checkNotNullParameter(viewState, "newState");
        // If another thread changes the cell between the read and the compare-and-set, the loop
        // rereads the cell and recomputes.
        do {
            stateCell = (StateCell) this.target;
            current = stateCell.getValue();
            ViewState currentState = (ViewState) current;
            if ((!(currentState instanceof IdleState)) && !Intrinsics.areEqual(currentState, StateSentinels.INITIAL)) {
                if (currentState instanceof LeveledState) {
                    // For example, current level 2 with new level 3 moves to the new state, while
                    // new level 2 keeps the current one.
                    if (viewState.level <= currentState.level) {
                        next = currentState;
                    } else {
                        next = viewState;
                    }
                } else if (!(currentState instanceof FinalState)) {
                    throw new CameraException();
                } else {
                    next = currentState;
                }
            } else {
                next = viewState;
            }
            // Null values are swapped for the shared null token before the compare-and-set, so
            // both sides are passed in token form.
            Object nullToken = Tokens.NULL;
            if (current == null) {
                current = nullToken;
            }
            if (next == null) {
                next = nullToken;
            }
        } while (!stateCell.compareAndSet(current, next));
    }


    public int getSlideRange() {
        SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) this.target;
        // Difference of the fields m and l, clamped at zero. For example, 100 and 40 give 60,
        // while 40 and 100 give 0.
        return Math.max(0, sideSheetBehavior.m - sideSheetBehavior.l);
    }

    /**
     * Stores the target as given, with no check that it suits the kind.
     */
    public CompatHolder(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public ContentPayload build() {
        android.view.ContentInfo contentInfo = ((ContentInfo.Builder) this.target).build();
        return new ContentPayload(new ContentWrapper(contentInfo));
    }

    /**
     * Kinds 4, 15, 20 and 21 each build their own target. Every other kind looks up the
     * small-display quirk in the global registry.
     */
    public CompatHolder(int kind) {
        this.kind = kind;
        switch (kind) {
            case 4:
                this.target = (ExtraSupportedSurfaceCombinationsQuirk) QuirkRegistry.quirks.get(ExtraSupportedSurfaceCombinationsQuirk.class);
                break;
            case 15:
                // Kind 15 assembles draw params from defaults: the default density, left-to-right
                // direction, a new canvas and the default size.
                FixedDensity density = DrawDefaults.density;
                Direction direction = Direction.Ltr;
                DrawCanvas canvas = new DrawCanvas();
                long size = Sizes.DEFAULT;
                DrawParams drawParams = new DrawParams();
                drawParams.density = density;
                drawParams.direction = direction;
                drawParams.canvas = canvas;
                drawParams.size = size;
                this.target = drawParams;
                // This holder is handed to a new SurfaceSnapshotter, which is not kept in any
                // field here.
                new SurfaceSnapshotter(this);
                break;
            case 20:
                this.target = new AtomicInteger(0);
                break;
            case 21:
                // The cell starts at the INITIAL sentinel, which updateState treats like an idle
                // state.
                StateCell cell = StateCells.create(StateSentinels.INITIAL);
                this.target = cell;
                break;
            default:
                this.target = (SmallDisplaySizeQuirk) QuirkRegistry.quirks.get(SmallDisplaySizeQuirk.class);
                break;
        }
    }

    public CompatHolder(QuirkSet quirkSet) {
        this.kind = 27;
        // Reads the JPEG metadata quirk from the given set rather than from the global registry.
        this.target = (IncorrectJpegMetadataQuirk) quirkSet.get(IncorrectJpegMetadataQuirk.class);
    }

    public CompatHolder(Uri uri, ClipDescription description, Uri linkUri) {
        this.kind = 11;
        // From API level 25 the target is an InputContent. Older versions get a ContentHolder with
        // the extra value 9. Both receive the same three arguments.
        if (Build.VERSION.SDK_INT >= 25) {
            this.target = new InputContent(uri, description, linkUri);
        } else {
            this.target = new ContentHolder(uri, description, linkUri, 9);
        }
    }

    public CompatHolder(ClipData data, int source) {
        this.kind = 9;
        this.target = ContentInfoHelper.createBuilder(data, source);
    }

    public static CompatHolder createCollectionItem(boolean selected, int rowIndex, int rowSpan, int columnIndex, int columnSpan) {
        // Kind 10 wraps a collection item that is never a heading. The selected flag is first in
        // this signature but last in the obtain call.
        return new CompatHolder(AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, false, selected), 10);
    }

    @Override
    public void closeStream(Throwable error) {
        // Any throwable from close, checked or not, is rethrown unchanged.
        try {
            ((ImageSource) this.target).close();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public Class loadConsumerClass() throws ClassNotFoundException {
        // The target must be a ClassLoader. A missing class surfaces as ClassNotFoundException.
        Class<?> loadClass = ((ClassLoader) this.target).loadClass("java.util.function.Consumer");
        Intrinsics.checkNotNullExpressionValue(loadClass, "loader.loadClass(\"java.util.function.Consumer\")");
        return loadClass;
    }

    /**
     * Registers a window layout listener on a component known only at runtime. A dynamic proxy
     * implements Consumer from the target loader and routes calls to a ConsumerHandler around the
     * given consumer. The returned registration keeps the remove method, the component and the
     * proxy, so the same proxy can be removed later.
     */
    public ListenerRegistration registerWindowLayoutListener(Object component, K9.e_2 consumerType, Activity activity, LayoutConsumer consumer) {
        try {
            Object[] args = {activity, null};
            ClassLoader classLoader = (ClassLoader) this.target;
            ConsumerHandler handler = new ConsumerHandler(consumerType, consumer);
            // Loading Consumer through the target loader keeps the proxy interface and the
            // looked-up method signatures on that same loader.
            Class[] interfaces = {loadConsumerClass()};
            Object proxy = Proxy.newProxyInstance(classLoader, interfaces, handler);
            // The proxy fills the second slot after creation, so the add call receives the
            // activity and the proxy.
            args[1] = proxy;
            Intrinsics.checkNotNullExpressionValue(proxy, "newProxyInstance(loader,…onsumerClass()), handler)");
            component.getClass().getMethod("addWindowLayoutInfoListener", new Class[]{Activity.class, loadConsumerClass()}).invoke(component, args);
            return new ListenerRegistration(component.getClass().getMethod("removeWindowLayoutInfoListener", new Class[]{loadConsumerClass()}), component, proxy);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Throws any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable escapes as is. The return
        // type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
