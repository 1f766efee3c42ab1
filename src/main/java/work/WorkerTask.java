/*
 * WorkerTask packs many small jobs into one Runnable: the type code fixed at construction picks
 * the branch of run, and target and payload carry the two objects that branch works on. Most
 * branches cast those fields to the types their case expects, so a task whose type does not match
 * its objects fails with a ClassCastException when it runs. The branches deliver a finished future
 * to a listener, complete a service binding, pass consent, session and screen data to a
 * measurement host, chain pending results, and stop an activity by reflection. Any type without
 * its own case, including 19, drains a SerialExecutor's queue through drainQueue. For toString,
 * types 0 and 19 have their own descriptions.
 */
package work;

import C3.StringDescriber;
import C3.WebViewApi;

import D1.ValueConsumer;

import E2.LayoutNodeBase;

import M8.PdfChannel;

import M9.FutureResults;

import N.DirectExecutor;

import O8.ModuleFactory;

import R4.Box;
import R4.ConnectionRunnable;

import S4.ConnectionStatus;

import T4.ApiClient;

import U4.ApiConnection;
import U4.ApiKey;
import U4.ApiManager;

import U9.ExceptionHandling;
import U9.PositionInfo;
import U9.PositionUtils;

import W3.ReferrerRequest;

import W4.AccountAccessor;
import W4.Checks;

import X8.CursorHandler;

import Z9.BoundedDispatcher;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import ba.BaseDispatcher;

import com.google.android.gms.internal.measurement.A_2;
import com.google.android.gms.internal.measurement.C_2;
import com.google.android.gms.internal.measurement.N_2;
import com.google.android.gms.internal.measurement.x_2;
import com.google.android.gms.internal.measurement.z_2;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

import app.shared.TypedDelegate;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;

import o2.LongPreference;

import q4.PageErrorCallback;

import r4.PageRenderException;

import s3.CaptureState;

import app.measurement.BasePacket;
import app.measurement.ConsentRules;
import app.measurement.DiagnosticLog;
import app.measurement.DmaConsent;
import app.measurement.InstallReferrerCompatCheck;
import app.measurement.MeasurementFrontend;
import app.measurement.MeasurementHost;
import app.measurement.MeasurementService;
import app.measurement.PersistedConfig;
import app.measurement.PixelAspect;
import app.measurement.RemoteServiceClient;
import app.measurement.ResultSender;
import app.measurement.Scheduler;
import app.measurement.ScreenInfo;
import app.measurement.ServiceConnectionHandler;
import app.measurement.ServiceTask;
import app.measurement.SessionManager;
import app.measurement.TaskRunnerService;
import app.measurement.UrlPacket;

import u1.RecreationCallbacks;
import u1.RecreationHelper;

import x5.ChainedContinuation;
import x5.ContinuationListener;
import x5.DirectExecutors;
import x5.ExecutionFailure;
import x5.FailureListener;
import x5.PendingResult;
import x5.ResultMapper;
import x5.ResultTask;

import y6.SerialExecutor;

import app.coroutine.EmptyContext;

public final class WorkerTask implements Runnable {

    /**
     * Selects the branch of both run and toString, and never changes after construction.
     */
    public final int type;
    /**
     * The object the selected branch acts on or reports to; for type 19 it is the SerialExecutor
     * whose queue is drained.
     */
    public final Object target;
    /**
     * Second operand of the branch; not final because drainQueue and case 5 reuse it to hold the
     * runnable being executed, which toString reads for type 19.
     */
    public Object payload;

    /**
     * Runs the SerialExecutor's queued tasks one at a time until the queue is empty. The first
     * pass under the queue lock claims the executor by moving it to state 4 and counting the run;
     * if state is already 4, this call returns without running anything. Later passes only poll,
     * and each task runs outside the lock, so the queue stays open to other threads while a task
     * runs.
     */
    public void drainQueue() {
        // True once this call has moved the executor to state 4; it keeps the claim step from
        // repeating on later loop passes.
        boolean claimed = false;
        // Collects interrupt status cleared before each task so that it can be restored once
        // draining stops.
        boolean interrupted = false;
        try {
            while (true) {
                synchronized (((SerialExecutor) target).queue) {
                    if (!claimed) {
                        SerialExecutor executor = (SerialExecutor) target;
                        // state 4 marks the worker as running
                        if (executor.state == 4) {
                            return;
                        }
                        // Incremented once per claim, not once per task.
                        executor.runCount += 1L;
                        executor.state = 4;
                        claimed = true;
                    }
                    // Polled under the lock; the task is held in payload so toString can report it
                    // while it runs.
                    payload = (Runnable) ((SerialExecutor) target).queue.poll();
                    // An empty queue ends the drain and sets state 1, shown as IDLE by toString,
                    // before the lock is released.
                    if (payload == null) {
                        ((SerialExecutor) target).state = 1;
                        return;
                    }
                }
                // Thread.interrupted clears the flag, so an interrupt left by one task does not
                // carry into the next; the OR keeps any interrupt seen for the outer finally to
                // re-raise.
                interrupted |= Thread.interrupted();
                // A RuntimeException from a task is logged at SEVERE and the loop moves to the
                // next task; an Error is not caught here and leaves through both finally blocks.
                try {
                    ((Runnable) payload).run();
                } catch (RuntimeException e) {
                    Level level = Level.SEVERE;
                    StringBuilder stringBuilder = new StringBuilder("Exception while executing runnable ");
                    stringBuilder.append((Runnable) payload);
                    SerialExecutor.logger.log(level, stringBuilder.toString(), e);
                } finally {
                    // Cleared after every task, so between tasks toString falls back to showing
                    // the executor state.
                    payload = null;
                }
            }
        } finally {
            // Restores the interrupt gathered across all tasks, also when an Error escapes a task.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Dispatches on type; each case reads target and payload as the objects its constructor
     * stored.
     */
    @Override
    public void run() {
        switch (this.type) {
            // Delivers the outcome of a completed future: an ExecutionException is unwrapped to
            // its cause, any other Throwable from getCompleted goes to onFailure unchanged, and
            // only a normal return reaches onSuccess.
            case 0: {
                StatusListener listener = (StatusListener) target;
                ExecutableFuture future = (ExecutableFuture) payload;
                Object result;
                try {
                    result = FutureResults.getCompleted(future);
                } catch (ExecutionException e) {
                    listener.onFailure(e.getCause());
                    return;
                } catch (Throwable e) {
                    listener.onFailure(e);
                    return;
                }
                // onSuccess sits outside the try, so an exception thrown by the listener itself is
                // never routed back to onFailure.
                listener.onSuccess(result);
                return;
            }
            // Hands target to the consumer held in payload.
            case 1:
                ((ValueConsumer) payload).accept(target);
                return;
            // Completes a binding: target is the IBinder received and payload the Box tracking it.
            // Every change to the Box here is made while holding its monitor.
            case 2: {
                Box box = (Box) payload;
                IBinder iBinder = (IBinder) target;
                synchronized (box) {
                    // A null binder fails the box with code 0 rather than building a
                    // ModuleFactory.
                    if (iBinder == null) {
                        box.fail(0, "Null service connection");
                    } else {
                        try {
                            // If building the ModuleFactory throws RemoteException, the box is
                            // failed with the exception message and no ConnectionRunnable is
                            // scheduled.
                            box.service = new ModuleFactory(iBinder);
                        } catch (RemoteException remoteException) {
                            box.fail(0, remoteException.getMessage());
                            return;
                        }
                        // The box moves to state 2 and a ConnectionRunnable goes to the client's
                        // executor only after the ModuleFactory exists.
                        box.state = 2;
                        ((ScheduledExecutorService) box.client.executor).execute(new ConnectionRunnable(box, 0));
                    }
                }
                return;
            }
            // Handles a connection result for the client in target, but only while its ApiKey
            // still maps to a connection in the ApiManager; otherwise the result is dropped.
            case 3: {
                LayoutNodeBase layoutNodeBase;
                layoutNodeBase = (LayoutNodeBase) this.target;
                ApiConnection connection = (ApiConnection) ((ApiManager) layoutNodeBase.apiManager).connections
                        .get((ApiKey) layoutNodeBase.apiKey);
                if (connection != null) {
                    ConnectionStatus status = (ConnectionStatus) payload;
                    // Code 0 counts as success; any other status goes to the connection's
                    // handleFailure unchanged.
                    if (status.code == 0) {
                        layoutNodeBase.serviceAvailable = true;
                        ApiClient client = (ApiClient) layoutNodeBase.client;
                        // A client that requires an account requests the service only when an
                        // AccountAccessor is set, passing the stored scopes; with no accessor
                        // nothing is requested here.
                        if (client.requiresAccount()) {
                            if (layoutNodeBase.serviceAvailable) {
                                AccountAccessor accessor = (AccountAccessor) layoutNodeBase.accountAccessor;
                                if (accessor != null) {
                                    client.getRemoteService(accessor, (Set) layoutNodeBase.scopes);
                                }
                            }
                        } else {
                            // A client without an account requirement requests the service with a
                            // null accessor and its own scopes; a SecurityException disconnects it
                            // and reports a failure with status code 10.
                            try {
                                client.getRemoteService(null, client.getScopes());
                            } catch (SecurityException e) {
                                Log.e("GoogleApiManager", "Failed to get service from broker. ", e);
                                client.disconnect("Failed to get service from broker.");
                                connection.handleFailure(new ConnectionStatus(10), null);
                            }

                        }
                    } else {
                        connection.handleFailure(status, null);
                    }
                }
                break;
            }
            // Passes the PositionInfo in payload to PositionUtils.process.
            case 4: {
                PositionUtils positionUtils = (PositionUtils) target;
                PositionInfo positionInfo = (PositionInfo) payload;
                positionUtils.process(positionInfo);
                return;
            }
            // Runs the task in payload, then keeps pulling tasks from the BoundedDispatcher on
            // this thread; a Throwable from any task goes to ExceptionHandling so one failing task
            // does not end the batch.
            case 5: {
                BoundedDispatcher dispatcher;
                // Counts tasks run in this pass; a null from nextTask ends the loop without
                // handing the task back.
                int i = 0;
                // run at most 16 queued tasks before handing back to the dispatcher
                do {
                    try {
                        ((Runnable) payload).run();
                    } catch (Throwable th) {
                        ExceptionHandling.handleException(th, EmptyContext.INSTANCE);
                    }
                    dispatcher = (BoundedDispatcher) target;
                    Runnable next = dispatcher.nextTask();
                    if (next != null) {
                        payload = next;
                    } else {
                        return;
                    }
                } while (++i < 16);
                // After 16 tasks with more left, this same WorkerTask, whose payload already holds
                // the next task, is handed back to the dispatcher. Example: with 20 tasks queued,
                // this pass runs 16 and redispatches; the next pass runs the last 4 and returns
                // once nextTask gives null.
                BaseDispatcher baseDispatcher = dispatcher.dispatcher;
                baseDispatcher.dispatch(dispatcher, this);
                return;
            }
            // Reports a page rendering failure: if a PdfChannel is present, the page number and
            // the cause's string go out as an onPageError method call; otherwise the failure is
            // only logged with the page number.
            case 6: {
                WebViewApi webViewApi = ((PageErrorCallback) target).view.api;
                PageRenderException error = (PageRenderException) payload;
                int x = error.page;
                Throwable th = error.getCause();
                PdfChannel channel = (PdfChannel) webViewApi.channelHandler;
                if (channel != null) {
                    HashMap hashMap = new HashMap();
                    hashMap.put("page", Integer.valueOf(x));
                    hashMap.put("error", th.toString());
                    channel.owner.channel.invokeMethod("onPageError", hashMap, null);
                    return;
                }
                StringBuilder sb = new StringBuilder();
                sb.append("Cannot open page ");
                sb.append(error.page);
                Log.e("g", sb.toString(), error.getCause());
                return;
            }
            // Builds a request Bundle holding the package name under package_name on the
            // measurement worker thread, exchanges it with the referrer service in payload and
            // reads a Bundle back from the reply.
            case 7: {
                ReferrerRequest request = (ReferrerRequest) target;
                InstallReferrerCompatCheck installReferrerCompatCheck = (InstallReferrerCompatCheck) request.owner;
                MeasurementHost host = installReferrerCompatCheck.measurement;
                Scheduler scheduler = host.scheduler;
                MeasurementHost.verifyComponent(scheduler);
                // The worker-thread check runs before any request data is built.
                scheduler.checkOnWorkerThread();
                Bundle bundle = new Bundle();
                bundle.putString("package_name", (String) request.packageName);
                C_2 referrerService = (C_2) payload;
                try {
                    x_2 binderProxy = (A_2) referrerService;
                    Parcel data = binderProxy.F();
                    z_2.b(data, bundle);
                    Parcel reply = binderProxy.e(data, 1);
                    Bundle replyBundle = (Bundle) z_2.a(reply,
                            Bundle.CREATOR);
                    // The reply parcel is recycled as soon as the Bundle has been read from it.
                    reply.recycle();
                    // A null reply Bundle is logged as an error; any exception during the exchange
                    // is logged with its message instead of being thrown.
                    if (replyBundle == null) {
                        DiagnosticLog logger = host.logger;
                        MeasurementHost.verifyComponent(logger);
                        logger.error.log("Install Referrer Service returned a null response");
                    }
                } catch (Exception e) {
                    DiagnosticLog logger = host.logger;
                    MeasurementHost.verifyComponent(logger);
                    logger.error.logValue(e.getMessage(), "Exception occurred while retrieving the Install Referrer");
                }
                Scheduler scheduler = host.scheduler;
                MeasurementHost.verifyComponent(scheduler);
                scheduler.checkOnWorkerThread();
                throw new IllegalStateException("Unexpected call on client side");
            }
            // Answers a session id request. An id is read only when analytics storage consent is
            // granted and the session has not timed out, and a stored value of 0 counts as no id.
            case 8: {
                MeasurementFrontend frontend = (MeasurementFrontend) target;
                SessionManager sessionManager = ((MeasurementHost) frontend.host).sessionManager;
                MeasurementHost.verifyService(sessionManager);
                Long sessionId;
                MeasurementHost host = (MeasurementHost) sessionManager.host;
                PersistedConfig config = host.config;
                MeasurementHost.verifyStore(config);
                if (!config.getConsent().isGranted(BasePacket.ANALYTICS_STORAGE)) {
                    DiagnosticLog logger = host.logger;
                    MeasurementHost.verifyComponent(logger);
                    logger.debug.log("Analytics storage consent denied; will not get session id");
                    sessionId = null;
                } else {
                    PersistedConfig config = host.config;
                    MeasurementHost.verifyStore(config);
                    host.clock.getClass();
                    // Timeout is judged against the current wall-clock time in milliseconds.
                    if (!config.hasSessionTimedOut(System.currentTimeMillis())) {
                        LongPreference storedId = config.sessionId;
                        // Example: a stored 0 yields null, so the receiver gets the same reply as
                        // when consent is denied; a stored 42 yields 42.
                        sessionId = storedId.get() != 0L ? Long.valueOf(storedId.get()) : null;
                    } else {
                        sessionId = null;
                    }
                }
                MeasurementHost host2 = (MeasurementHost) frontend.host;
                N_2 receiver = (N_2) payload;
                if (sessionId != null) {
                    // A present id goes to the receiver through the ResultSender as a long.
                    ResultSender resultSender = host2.resultSender;
                    MeasurementHost.verifyStore(resultSender);
                    resultSender.sendLong(receiver, sessionId.longValue());
                    return;
                }
                // Without an id the receiver is called with null; a RemoteException from that call
                // is logged, not rethrown.
                try {
                    receiver.m(null);
                    return;
                } catch (RemoteException e) {
                    DiagnosticLog logger = host2.logger;
                    MeasurementHost.verifyComponent(logger);
                    logger.error.logValue(e, "getSessionId failed with exception");
                    return;
                }
            }
            // Stores a proposed DMA consent only when ConsentRules.hasPrecedence ranks its source
            // above the stored consent's source; otherwise a warning names the proposed source and
            // preferences stay as they were.
            case 9: {
                MeasurementFrontend frontend = (MeasurementFrontend) target;
                MeasurementHost host = (MeasurementHost) frontend.host;
                PersistedConfig config = host.config;
                MeasurementHost.verifyStore(config);
                config.checkOnWorkerThread();
                config.checkOnWorkerThread();
                // The stored setting comes from the preferences key dma_consent_settings; a
                // missing key passes null to DmaConsent.parse.
                String string = config.getPreferences().getString("dma_consent_settings", null);
                DmaConsent storedConsent = DmaConsent.parse(string);
                DmaConsent proposedConsent = (DmaConsent) payload;
                int proposedSource = proposedConsent.source;
                DiagnosticLog logger = host.logger;
                if (ConsentRules.hasPrecedence(proposedSource, storedConsent.source)) {
                    // SharedPreferences.apply updates the in-memory value at once and writes to
                    // disk asynchronously.
                    SharedPreferences.Editor edit = config.getPreferences().edit();
                    edit.putString("dma_consent_settings", proposedConsent.serialized);
                    edit.apply();
                    MeasurementHost.verifyComponent(logger);
                    logger.info.logValue(proposedConsent, "Setting DMA consent(FE)");
                    MeasurementHost host2 = (MeasurementHost) frontend.host;
                    // After saving, the remote service is notified: a client that supports consent
                    // updates queues a PixelAspect task, and any other client queues a ServiceTask
                    // with a new request, but only when its service is available.
                    if (host2.getRemoteServiceClient().supportsConsentUpdate()) {
                        RemoteServiceClient client = host2.getRemoteServiceClient();
                        client.checkOnWorkerThread();
                        client.checkInitialized();
                        client.runOrQueue(new PixelAspect(client, 1));
                        return;
                    } else {
                        RemoteServiceClient client = host2.getRemoteServiceClient();
                        client.checkOnWorkerThread();
                        client.checkInitialized();
                        if (client.isServiceAvailable()) {
                            UrlPacket request = client.createRequest(false);
                            client.runOrQueue(new ServiceTask(client, request, 1));
                        }
                        return;
                    }
                }
                MeasurementHost.verifyComponent(logger);
                logger.warning.logValue(Integer.valueOf(proposedSource), "Lower precedence consent source ignored, proposed source");
                return;
            }
            case 10: {
                // Installs the CaptureState from payload as the frontend's event interceptor,
                // after the worker-thread and initialization checks.
                MeasurementFrontend frontend = ((AppMeasurementDynamiteService) target).f.frontend;
                MeasurementHost.verifyService(frontend);
                CaptureState interceptor = (CaptureState) payload;
                frontend.checkOnWorkerThread();
                frontend.checkInitialized();
                CaptureState current = frontend.eventInterceptor;
                // Setting the same interceptor again, setting one when none exists, or clearing it
                // with null is allowed. Replacing an existing, different interceptor fails
                // checkState.
                if (interceptor != null && interceptor != current) {
                    // Example: with no current interceptor and a new one X, this is true and the
                    // check passes; with current Y and new X it is false, and checkState receives
                    // false.
                    boolean noInterceptorYet = false;
                    if (current == null) {
                        noInterceptorYet = true;
                    }
                    Checks.checkState("EventInterceptor already set.", noInterceptorYet);
                }
                frontend.eventInterceptor = interceptor;
                return;
            }
            // Sends the current screen to the bound MeasurementService, or logs an error and
            // returns when no service is bound.
            case 11: {
                RemoteServiceClient client = (RemoteServiceClient) target;
                MeasurementService service = client.service;
                MeasurementHost host = (MeasurementHost) client.host;
                if (service == null) {
                    DiagnosticLog logger = host.logger;
                    MeasurementHost.verifyComponent(logger);
                    logger.error.log("Failed to send current screen to service");
                    return;
                }
                try {
                    ScreenInfo screenInfo = (ScreenInfo) payload;
                    // A null ScreenInfo is sent as id 0 with null name and class; both branches
                    // pass the host's package name.
                    if (screenInfo == null) {
                        service.setCurrentScreen(0L, null, null, host.context.getPackageName());
                    } else {
                        service.setCurrentScreen(screenInfo.screenId, screenInfo.screenName, screenInfo.screenClass,
                                host.context.getPackageName());
                    }
                    // recordSuccessfulCall runs only when setCurrentScreen returned without a
                    // RemoteException.
                    client.recordSuccessfulCall();
                    return;
                } catch (RemoteException e) {
                    DiagnosticLog logger = ((MeasurementHost) client.host).logger;
                    MeasurementHost.verifyComponent(logger);
                    logger.error.logValue(e, "Failed to send current screen to the service");
                    return;
                }
            }
            // Forwards the disconnected ComponentName to the handler's service.
            case 12:
                ((ServiceConnectionHandler) target).service.handleDisconnect((ComponentName) payload);
                break;
            // Appends the runnable in target to the runner's pendingTasks, creating the list on
            // first use, then calls runPendingTasks; the worker-thread check follows
            // initialization.
            case 13: {
                TaskRunnerService taskRunner = (TaskRunnerService) payload;
                taskRunner.ensureInitialized();
                taskRunner.getScheduler().checkOnWorkerThread();
                if (taskRunner.pendingTasks == null) {
                    taskRunner.pendingTasks = new ArrayList();
                }
                taskRunner.pendingTasks.add((Runnable) target);
                taskRunner.runPendingTasks();
                return;
            }
            // Stores target as the token of the RecreationCallbacks in payload.
            case 14:
                ((RecreationCallbacks) payload).token = target;
                return;
            // Stops an activity by reflection, with target as the token and payload as the object
            // the method is invoked on; the three-argument method, which also takes a reason
            // string, is preferred when it was found, otherwise the two-argument one is used.
            case 15:
                try {
                    Method d = RecreationHelper.stopActivityThreeArgs;
                    Object token = target;
                    Object activityThread = payload;
                    if (d != null) {
                        d.invoke(activityThread, new Object[]{token, Boolean.FALSE, "AppCompat recreation"});
                        return;
                    }
                    RecreationHelper.stopActivityTwoArgs.invoke(activityThread, new Object[]{token, Boolean.FALSE});
                    return;
                } catch (RuntimeException e) {
                    // Only a plain RuntimeException whose message starts with "Unable to stop" is
                    // rethrown; subclasses and other messages end the call quietly, and
                    // non-runtime throwables, such as checked reflection exceptions, are logged.
                    if (e.getClass() == RuntimeException.class && e.getMessage() != null && e.getMessage().startsWith("Unable to stop")) {
                        throw e;
                    }
                    return;
                } catch (Throwable th2) {
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", th2);
                }
                break;
            // Runs the continuation on the finished PendingResult in payload; an ExecutionFailure
            // is unwrapped when its cause is an Exception, and any other exception goes straight
            // to the chain's result.
            case 16: {
                ChainedContinuation chain = (ChainedContinuation) target;
                PendingResult next;
                try {
                    next = (PendingResult) chain.continuation.then((PendingResult) payload);
                } catch (ExecutionFailure e) {
                    if (e.getCause() instanceof Exception) {
                        chain.result.setException((Exception) e.getCause());
                        return;
                    } else {
                        chain.result.setException(e);
                        return;
                    }
                } catch (Exception e) {
                    chain.result.setException(e);
                    return;
                }
                // A null continuation result fails the chain with a NullPointerException;
                // otherwise the chain registers itself for success, failure and cancellation of
                // the returned result using the IMMEDIATE executor.
                if (next == null) {
                    chain.fail(new NullPointerException("Continuation returned null"));
                } else {
                    DirectExecutor executor = DirectExecutors.IMMEDIATE;
                    next.addSuccessListener(executor, chain);
                    next.addFailureListener(executor, chain);
                    next.addCanceledListener(executor, chain);
                }
                return;
            }
            // Passes the failed result's exception to the FailureListener while holding the
            // delegate's monitor; if the listener is null, nothing is called.
            case 17: {
                ContinuationListener continuationListener = (ContinuationListener) target;
                synchronized (continuationListener.delegate) {
                    FailureListener failureListener = (FailureListener) continuationListener.listener;
                    if (failureListener != null) {
                        Exception exception = ((PendingResult) payload).getException();
                        // getException must be non-null here; checkNotNull enforces this before
                        // the listener is called.
                        Checks.checkNotNull(exception);
                        failureListener.onFailure(exception);
                    }
                }
                return;
            }
            // Maps the result through the ResultMapper held in delegate, then chains onto the
            // returned ResultTask in the same way as case 16; a CancellationException cancels the
            // listener instead of failing it.
            case 18: {
                ContinuationListener continuationListener = (ContinuationListener) target;
                PendingResult pendingResult;
                ResultTask next;
                try {
                    pendingResult = (PendingResult) payload;
                    // getResult is read inside the try, so an exception it throws is routed to
                    // fail or cancel, just like one thrown by map.
                    next = ((ResultMapper) continuationListener.delegate).map(pendingResult.getResult());
                } catch (ExecutionFailure e) {
                    if (e.getCause() instanceof Exception) {
                        continuationListener.fail((Exception) e.getCause());
                        return;
                    } else {
                        continuationListener.fail(e);
                        return;
                    }
                } catch (CancellationException unused) {
                    continuationListener.cancel();
                    return;
                } catch (Exception e) {
                    continuationListener.fail(e);
                    return;
                }
                if (next == null) {
                    continuationListener.fail(new NullPointerException("Continuation returned null"));
                } else {
                    DirectExecutor executor = DirectExecutors.IMMEDIATE;
                    next.addSuccessListener(executor, continuationListener);
                    next.addFailureListener(executor, continuationListener);
                    next.addCanceledListener(executor, continuationListener);
                }
                return;
            }
            // Type 19, set by the SerialExecutor constructor, has no case of its own and runs
            // here.
            default:
                try {
                    drainQueue();
                    return;
                } catch (Error e) {
                    synchronized (((SerialExecutor) target).queue) {
                        ((SerialExecutor) target).state = 1;
                        throw e;
                    }
                }
        }
    }

    /**
     * Type 0 names its listener, type 19 shows the running task or the executor state, and every
     * other type uses Object.toString.
     */
    @Override
    public String toString() {
        switch (this.type) {
            case 0:
                // Appends a CursorHandler node holding the listener to the describer's chain, then
                // lets the describer build the text.
                StringDescriber describer = new StringDescriber(WorkerTask.class.getSimpleName());
                CursorHandler cursorHandler = new CursorHandler(16);
                ((CursorHandler) describer.tail).next = cursorHandler;
                describer.tail = cursorHandler;
                cursorHandler.value = (StatusListener) target;
                return describer.toString();
            case 19:
                Runnable runnable = (Runnable) payload;
                String description;
                if (runnable != null) {
                    StringBuilder sb = new StringBuilder("SequentialExecutorWorker{running=");
                    sb.append(runnable);
                    sb.append("}");
                    description = sb.toString();
                } else {
                    StringBuilder sb2 = new StringBuilder("SequentialExecutorWorker{state=");
                    int state = ((SerialExecutor) target).state;
                    // Maps states 1 to 4 to IDLE, QUEUING, QUEUED and RUNNING, and any other value
                    // to null. Example: between tasks payload is null while state is still 4,
                    // giving SequentialExecutorWorker{state=RUNNING}.
                    sb2.append(state != 1 ? state != 2 ? state != 3 ? state != 4 ? "null" : "RUNNING" : "QUEUED" : "QUEUING" : "IDLE");
                    sb2.append("}");
                    description = sb2.toString();
                }
                return description;
            default:
                return super.toString();
        }
    }

    /**
     * Stores target and payload as they are given.
     */
    public WorkerTask(int type, Object target, Object payload, boolean z) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Argument order is the reverse of the four-argument constructor: payload comes first, then
     * target.
     */
    public WorkerTask(Object payload, Object target, int type) {
        this.type = type;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Type 10: the service must be non-null, but a null CaptureState is accepted and, when run,
     * sets the interceptor to null.
     */
    public WorkerTask(AppMeasurementDynamiteService appMeasurementDynamiteService, CaptureState captureState) {
        this.type = 10;
        payload = captureState;
        Objects.requireNonNull(appMeasurementDynamiteService);
        target = appMeasurementDynamiteService;
    }

    /**
     * Type 7, with the first request as target and the referrer service as payload; only that
     * request is null-checked.
     */
    public WorkerTask(ReferrerRequest referrerRequest, C_2 referrerService, ReferrerRequest unusedRequest) {
        this.type = 7;
        payload = referrerService;
        Objects.requireNonNull(referrerRequest);
        target = referrerRequest;
    }

    /**
     * Type 13, with the runnable as target and the runner as payload; the delegate is null-checked
     * after both fields are set.
     */
    public WorkerTask(TypedDelegate delegate, TaskRunnerService taskRunner, Runnable runnable) {
        this.type = 13;
        payload = taskRunner;
        target = runnable;
        Objects.requireNonNull(delegate);
    }

    /**
     * Type 9, with the proposed consent as payload; the frontend must be non-null.
     */
    public WorkerTask(MeasurementFrontend frontend, DmaConsent consent) {
        this.type = 9;
        payload = consent;
        Objects.requireNonNull(frontend);
        target = frontend;
    }

    /**
     * Type 8, with the session id receiver as payload; the frontend must be non-null.
     */
    public WorkerTask(MeasurementFrontend frontend, N_2 receiver) {
        this.type = 8;
        payload = receiver;
        Objects.requireNonNull(frontend);
        target = frontend;
    }

    /**
     * Type 12, with the disconnected component as payload; the handler must be non-null.
     */
    public WorkerTask(ServiceConnectionHandler connectionHandler, ComponentName componentName) {
        this.type = 12;
        payload = componentName;
        Objects.requireNonNull(connectionHandler);
        target = connectionHandler;
    }

    /**
     * Type 11, with the screen as payload, which may be null; the client must be non-null.
     */
    public WorkerTask(RemoteServiceClient client, ScreenInfo screenInfo) {
        this.type = 11;
        payload = screenInfo;
        Objects.requireNonNull(client);
        target = client;
    }

    /**
     * Type 19 leaves payload null, so toString reports the executor state until drainQueue stores
     * a running task.
     */
    public WorkerTask(SerialExecutor serialExecutor) {
        this.type = 19;
        this.target = serialExecutor;
    }
}
