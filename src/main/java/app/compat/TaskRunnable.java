/*
 * Runs one of many unrelated deferred actions from a single Runnable type. A constructor stores up
 * to three untyped arguments and a kind code, and run() casts those arguments back to the types
 * that kind expects. Kinds 0 to 28 plus a default branch cover session and controller updates,
 * transport event scheduling, observer wiring, message dispatch, font loading, personalization
 * logging, video encoder session setup, audio callback registration, encoder stop and flush,
 * plugin calls that finish a TaskSource, and forwarding to screenshot and replay helpers. The
 * fields are final, so an instance always repeats the same action. Callers must pair each kind
 * with matching argument types, or run() fails with a ClassCastException.
 */
package app.compat;

import capture.SessionChannel;

import core.UpdateRegistry;
import core.ConfigHolder;
import core.StateObserver;
import core.BufferObserver;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.camera.video.internal.compat.quirk.MediaCodecDefaultDataSpaceQuirk;
import androidx.camera.video.internal.compat.quirk.StopCodecAfterSurfaceRemovalCrashMediaServerQuirk;
import androidx.fragment.app.f0_2;

import com.google.android.gms.internal.measurement.c0_2;
import com.google.android.gms.internal.measurement.j2_2;
import com.google.android.gms.internal.measurement.p0;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry;
import io.sentry.ReplayRecording;
import io.sentry.android.replay.ReplayCache;
import io.sentry.android.replay.ScreenshotRecorder;
import io.sentry.android.replay.util.PersistableLinkedList;
import io.sentry.android.replay.viewhierarchy.ViewHierarchyNode;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.json.JSONObject;

import profile.ProfileConfigSupplier;

/** Runs one of several small deferred tasks; {@code kind} selects which one. */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 28 have their own cases, and any other value,
     * including a negative one, takes the default branch.
     */
    public final int kind;
    /**
     * The meaning and runtime type of first, second and third depend entirely on kind. Each case
     * casts them back, so a mismatched construction only fails when run() executes.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * General constructor. Nothing is checked here, so the caller must supply arguments whose
     * types match the case that kind selects.
     */
    public TaskRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Fixes kind 21. In run(), message and cause become an EncodeException that is delivered to
     * callback on the thread that runs this task.
     */
    public TaskRunnable(codec.EncoderCallback callback, int code, String message, Throwable cause) {
        this.kind = 21;
        this.first = callback;
        this.second = message;
        this.third = cause;
    }

    /**
     * Fixes kind 2. The owner, destination and event land in first, second and third, which is the
     * order that case 2 reads them back.
     */
    public TaskRunnable(scheduler.Scheduler owner, transport.Destination destination, events.EventCallback callback, transport.Event event) {
        this.kind = 2;
        this.first = owner;
        this.second = destination;
        this.third = event;
    }

    /**
     * Fixes kind 4. The id is stored in second and the observer in third, matching the casts in
     * case 4 rather than the parameter order.
     */
    public TaskRunnable(ArrayList entries, androidx.lifecycle.D_2 observer, String id) {
        this.kind = 4;
        this.first = entries;
        this.third = observer;
        this.second = id;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Kind 0 stores the name on the session state before looking at the packet. The
                // controller therefore sees the new name even when the packet carries no record.
                SessionHolder holder = ((PositionUtils) this.first).holder;
                String name = (String) this.second;
                SessionState sessionState = (SessionState) holder.value;
                sessionState.name = name;
                SocketPacket socketPacket = (SocketPacket) this.third;
                Record record = socketPacket.record();
                Controller controller = sessionState.controller;
                if (record != null) {
                    Registry registry = controller.registry;
                    int index = socketPacket.index();
                    Table table = registry.table;
                    // Uses Map.put keyed by the packet's index, so a record already stored at that
                    // index is replaced. The dirty flag is raised only when a record arrived.
                    table.entries.put(Integer.valueOf(index), record);
                    controller.dirty = true;
                }
                // The refresh runs whether or not a record was stored.
                controller.refresh();
                return;
            }
            case 1: {
                requests.ConfigBuilder configBuilder = (requests.ConfigBuilder) this.first;
                // Calling getClass() on a null builder throws a NullPointerException before
                // anything is logged or removed.
                configBuilder.getClass();
                Log.d("RequestMonitor", "RequestListener " + ((requests.RequestListener) this.second) + " done " + configBuilder);
                ((List) configBuilder.listeners).remove((completion.CallbackFuture) this.third);
                return;
            }
            case 2: {
                transport.Destination destination = (transport.Destination) this.second;
                String backendName = destination.backendName;
                transport.Event event = (transport.Event) this.third;
                scheduler.Scheduler owner = (scheduler.Scheduler) this.first;
                owner.getClass();
                Logger logger = scheduler.Scheduler.LOGGER;
                try {
                    // Kind 2 resolves the backend by its registered name. If that name is unknown,
                    // the event is only logged as a warning and is never scheduled.
                    backends.Backend backend = owner.backends.get(backendName);
                    if (backend == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        new IllegalArgumentException(message);
                    } else {
                        // The event is decorated first, and the decorated copy is handed to a
                        // kind-1 Callback. That callback runs inside the guard's critical section.
                        transport.Event decorated = ((decorators.DecoratingBackend) backend).decorate(event);
                        guards.Guard guard = owner.guard;
                        callbacks.Callback callback = new callbacks.Callback(owner, destination, decorated, 1);
                        ((store.LockedStore) guard).runCritical(callback);
                    }
                } catch (Exception e) {
                    // Any Exception from lookup, decoration or the critical section is logged and
                    // swallowed, so it never reaches the executor that ran this task.
                    logger.warning("Error scheduling event " + e.getMessage());
                }
                return;
            }
            case 3: {
                capture.CaptureError error = (capture.CaptureError) this.first;
                core.CaptureRequest request = (core.CaptureRequest) this.second;
                // A non-null error always wins: onError is called and the result list in third is
                // ignored. onResult is reached only when error is null.
                if (error != null) {
                    request.callback.onError(error);
                } else {
                    request.callback.onResult((List) this.third);
                }
                return;
            }
            case 4: {
                ArrayList entries = (ArrayList) this.first;
                androidx.lifecycle.D_2 observer = (androidx.lifecycle.D_2) this.third;
                String id = (String) this.second;
                Object found = null;
                try {
                    // A linear scan that stops at the first entry whose id matches. With duplicate
                    // ids, later entries are never considered.
                    for (Object candidate : entries) {
                        if (checks.Intrinsics.areEqual(((core.CameraEntry) candidate).id(), id)) {
                            found = candidate;
                            break;
                        }
                    }
                    core.CameraEntry entry = (core.CameraEntry) found;
                    // When no entry matches, or the entry has no state data, the branch returns
                    // without touching the observer.
                    if (entry != null) {
                        androidx.lifecycle.A_2 stateData = entry.stateData();
                        if (stateData != null) {
                            stateData.i(observer);
                            return;
                        }
                    }
                    return;
                } catch (IllegalArgumentException ignored) {
                }
                return;
            }
            case 5: {
                androidx.lifecycle.A_2 liveData = (androidx.lifecycle.C_2) ((StateRelay) this.first).liveData;
                StateObserver previous = (StateObserver) this.second;
                // The previous observer may be null. In that case only the new observer from third
                // is passed on. Otherwise the previous one is handled first, then the new one.
                if (previous != null) {
                    liveData.i(previous);
                }
                liveData.e((StateObserver) this.third);
                return;
            }
            case 6: {
                Intent intent = (Intent) this.second;
                tasks.TaskSource taskSource = (tasks.TaskSource) this.third;
                messaging.MessageDispatcher dispatcher = (messaging.MessageDispatcher) this.first;
                dispatcher.getClass();
                try {
                    // The finally block completes taskSource with null even when dispatch throws.
                    // The exception still propagates out of run() after the task is completed.
                    dispatcher.dispatch(intent);
                } finally {
                    taskSource.setResult(null);
                }
                return;
            }
            case 7: {
                transport.FontInitializer initializer = (transport.FontInitializer) this.first;
                executors.LoadCallback loadCallback = (executors.LoadCallback) this.second;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.third;
                initializer.getClass();
                try {
                    // A null font config raises a RuntimeException that the catch below turns into
                    // onFailed plus an executor shutdown.
                    emoji.FontConfig fontConfig = fonts.FontConfigs.create(initializer.context);
                    if (fontConfig == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    fontloader.FontLoader fontLoader = (fontloader.FontLoader) ((fontloader.Loader) fontConfig.loader);
                    // The executor is assigned under the loader's own lock before load() is
                    // called, so the loader already holds the pool when loading begins.
                    synchronized (fontLoader.lock) {
                        fontLoader.executor = threadPoolExecutor;
                    }
                    ((fontloader.Loader) fontConfig.loader).load(new fontloader.LoadCallbackAdapter(loadCallback, threadPoolExecutor));
                } catch (Throwable th) {
                    // Any Throwable during setup or the load call is reported once, and the pool
                    // is shut down. On success the pool is left running for the loader to use.
                    loadCallback.onFailed(th);
                    threadPoolExecutor.shutdown();
                }
                return;
            }
            case 8: {
                rollouts.RolloutListener rolloutListener = (rollouts.RolloutListener) this.first;
                String key = (String) this.second;
                container.ConfigContainer configContainer = (container.ConfigContainer) this.third;
                support.ModuleFactory moduleFactory = rolloutListener.factory;
                connector.AnalyticsConnector analyticsConnector = (connector.AnalyticsConnector) ((inject.Provider) moduleFactory.connectorProvider).get();
                // Kind 8 logs only when five conditions hold: a connector exists, metadata and
                // values are both non-empty, the key has metadata, and that metadata has a
                // non-empty choiceId.
                if (analyticsConnector != null) {
                    JSONObject metadata = configContainer.metadata;
                    if (metadata.length() >= 1) {
                        JSONObject values = configContainer.values;
                        if (values.length() >= 1) {
                            JSONObject object = metadata.optJSONObject(key);
                            if (object != null) {
                                String choiceId = object.optString("choiceId");
                                if (!choiceId.isEmpty()) {
                                    Map map = (Map) moduleFactory.assignments;
                                    // The comparison and the put share one lock on the assignments
                                    // map, so two concurrent runs with the same key and choice log
                                    // only once. Example: key "k" with choice "c1" logs and is
                                    // recorded. A second "c1" returns here. A later "c2" logs
                                    // again and replaces "c1".
                                    synchronized (map) {
                                        if (choiceId.equals(((Map) moduleFactory.assignments).get(key))) {
                                            return;
                                        }
                                        ((Map) moduleFactory.assignments).put(key, choiceId);
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putString("arm_key", key);
                                    bundle.putString("arm_value", values.optString(key));
                                    bundle.putString("personalization_id", object.optString("personalizationId"));
                                    // When armIndex is absent, -1 is sent. The other optString
                                    // reads fall back to empty strings.
                                    bundle.putInt("arm_index", object.optInt("armIndex", -1));
                                    bundle.putString("group", object.optString("group"));
                                    connector.AnalyticsConnectorImpl connectorImpl = (connector.AnalyticsConnectorImpl) analyticsConnector;
                                    connectorImpl.logEvent("fp", "personalization_assignment", bundle);
                                    // The second event carries only the choice id.
                                    Bundle bundle2 = new Bundle();
                                    bundle2.putString("_fpid", choiceId);
                                    connectorImpl.logEvent("fp", "_fpc", bundle2);
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 9: {
                state.Toggle toggle = (state.Toggle) this.first;
                // Exactly one of the two runnables runs, chosen by the toggle's current on flag at
                // the moment this task executes.
                if (toggle.on) {
                    ((Runnable) this.second).run();
                    return;
                } else {
                    ((Runnable) this.third).run();
                    return;
                }
            }
            case 10:
                ((emoji.ConfigApplier) this.first).apply((state.PreviewConfig) this.second, (Map.Entry) this.third);
                return;
            case 11: {
                gates.Gate gate = (gates.Gate) this.first;
                // The same either-or dispatch as kind 9, driven by the gate's open flag instead of
                // a toggle.
                if (gate.open) {
                    ((Runnable) this.second).run();
                    return;
                } else {
                    ((Runnable) this.third).run();
                    return;
                }
            }
            // The child view's transition is ended on the container first. The call on the third
            // argument follows only after that.
            case 12:
                ((ViewGroup) this.first).endViewTransition((View) this.second);
                ((f0_2) ((androidx.fragment.app.f_2) this.third).c.y).c((androidx.fragment.app.f_2) this.third);
                return;
            case 13: {
                video.VideoState videoState = (video.VideoState) this.first;
                SessionChannel sessionChannel = (SessionChannel) this.second;
                ConfigHolder configHolder = (ConfigHolder) this.third;
                videoState.getClass();
                // Leaving this block through break ignore, or because the channel is already
                // serviced, leads to the warning below. Only the reconfigure path returns early.
                ignore: {
                    if (!sessionChannel.isServiced()) {
                        state.EncoderSession current = ((video.Recorder) videoState.owner).encoderSession;
                        int phaseIndex = util.VolumeHelper.index(current.phase);
                        // Phase indexes 0, 2 and 4 go straight to building a new session. Indexes
                        // 1 and 3 do so only when the current session holds a different request.
                        // Any other index throws. Example: index 3 with the same request breaks to
                        // ignore, and the request is only logged.
                        reconfigure: {
                            if (phaseIndex != 0) {
                                if (phaseIndex != 1) {
                                    if (phaseIndex == 2) {
                                        break reconfigure;
                                    }
                                    if (phaseIndex != 3) {
                                        if (phaseIndex != 4) {
                                            throw new IllegalStateException("State " + handlers.StateNames.name(current.phase)
                                                    + " is not handled");
                                        }
                                        break reconfigure;
                                    }
                                }
                                // Already configured for this request: ignore it.
                                if ((SessionChannel) current.request == sessionChannel) {
                                    ((video.Recorder) videoState.owner).getClass();
                                    break ignore;
                                }
                            }
                        }
                        video.Recorder recorder = (video.Recorder) videoState.owner;
                        // A fresh session is built from the recorder's encoder factory and its two
                        // executors. The current session stays in place until the assignment
                        // further down.
                        state.EncoderSession encoderSession = new state.EncoderSession(recorder.encoderFactory, recorder.executor, recorder.sequentialExecutor);
                        video.MediaSpec mediaSpec = (video.MediaSpec) video.Recorder.resolveMediaSpec(((video.Recorder) videoState.owner).mediaSpecSource);
                        capture.RangeProfile rangeProfile = sessionChannel.rangeProfile;
                        resolver.Resolution encoderResolution = resolver.EncoderResolver.resolve(rangeProfile, mediaSpec, ((video.Recorder) videoState.owner).encoderSettings);
                        video.VideoSpec videoSpec = mediaSpec.videoSpec;
                        Size size = sessionChannel.resolution;
                        Range frameRateRange = sessionChannel.frameRateRange;
                        core.EncoderProfile encoderProfile = encoderResolution.profile;
                        // A ProfileConfigSupplier is used when the resolution carries an encoder
                        // profile. Otherwise the generic VideoConfigSupplier is used. Either way
                        // get() yields the encoder config.
                        codec.VideoEncoderConfig encoderConfig = (codec.VideoEncoderConfig) (encoderProfile != null
                                ? new ProfileConfigSupplier(encoderResolution.mimeType, configHolder, videoSpec, size, encoderProfile, rangeProfile, frameRateRange, 9)
                                : new resolver.VideoConfigSupplier(encoderResolution.mimeType, configHolder, videoSpec, size, rangeProfile, frameRateRange)).get();
                        boolean forceDataSpace = ((video.Recorder) videoState.owner).forceDataSpace;
                        // The data space is rewritten only when three things hold: the config
                        // leaves it UNSET, the recorder's forceDataSpace flag is on, and the
                        // MediaCodecDefaultDataSpaceQuirk is registered. In that case every field
                        // is copied into a builder and the data space is replaced with FALLBACK.
                        if (encoderConfig.dataSpace == codec.DataSpace.UNSET) {
                            MediaCodecDefaultDataSpaceQuirk quirk = (MediaCodecDefaultDataSpaceQuirk) quirks.Quirks.registry.get(MediaCodecDefaultDataSpaceQuirk.class);
                            if (forceDataSpace && quirk != null) {
                                codec.DataSpace fallback = codec.DataSpace.FALLBACK;
                                codec.EncoderConfigBuilder builder = new codec.EncoderConfigBuilder();
                                builder.mimeType = encoderConfig.mimeType;
                                builder.profile = encoderConfig.profile;
                                builder.timebase = encoderConfig.timebase;
                                builder.size = encoderConfig.size;
                                builder.colorFormat = encoderConfig.colorFormat;
                                builder.dataSpace = encoderConfig.dataSpace;
                                builder.frameRate = encoderConfig.frameRate;
                                builder.captureFrameRate = encoderConfig.captureFrameRate;
                                builder.keyFrameInterval = encoderConfig.keyFrameInterval;
                                builder.bitrate = encoderConfig.bitrate;
                                builder.dataSpace = fallback;
                                encoderConfig = builder.build();
                            }
                        }
                        ((video.Recorder) videoState.owner).videoEncoderConfig = encoderConfig;
                        pending.PendingResult configured;
                        // A new session is expected to be at phase index 0. In any other phase,
                        // configure fails through a failed future carrying an
                        // IllegalStateException instead of throwing here.
                        if (util.VolumeHelper.index(encoderSession.phase) != 0) {
                            IllegalStateException error = new IllegalStateException("configure() shouldn't be called in "
                                    .concat(handlers.StateNames.name(encoderSession.phase)));
                            configured = new futures.FailedFuture(error, 1);
                        } else {
                            // The phase is set and this request recorded before any future is
                            // created. A later kind-13 run reads the request back in its
                            // comparison above.
                            encoderSession.phase = 2;
                            encoderSession.request = sessionChannel;
                            logging.Logs.debug("VideoEncoderSession", "Create VideoEncoderSession: " + encoderSession);
                            // The ready, released and configure futures are each created from a
                            // task bound to this session. The configure outcome is reported to
                            // SessionFutureCallback on the session's sequential executor.
                            encoderSession.readyFuture = android.support.v4.media.session.b_2.q(new video.SessionTask(encoderSession, 0));
                            encoderSession.releasedFuture = android.support.v4.media.session.b_2.q(new video.SessionTask(encoderSession, 1));
                            completion.CallbackFuture configureFuture = android.support.v4.media.session.b_2.q(new callbacks.Callback(encoderSession, sessionChannel, encoderConfig, 11));
                            futures.Futures.addCallback(configureFuture, new listeners.SessionFutureCallback(encoderSession), (executors.SequentialExecutor) encoderSession.executor);
                            // The recorder receives the wrapped future from nonCancellable, not
                            // configureFuture itself.
                            configured = futures.Futures.nonCancellable(configureFuture);
                        }
                        video.Recorder activeRecorder = (video.Recorder) videoState.owner;
                        // The new session replaces the recorder's current one even when configure
                        // has already failed. CursorHandler kind 23 then handles the outcome on
                        // the recorder's executor.
                        activeRecorder.encoderSession = encoderSession;
                        futures.Futures.addCallback(configured, new handlers.CursorHandler(videoState, encoderSession, 23), activeRecorder.executor);
                        return;
                    }
                }
                // Reached when the channel is already serviced, or when the current session
                // already holds this request at phase index 1 or 3.
                logging.Logs.warn("Recorder", "Ignore the SurfaceRequest " + sessionChannel + " isServiced: " + sessionChannel.isServiced() + " VideoEncoderSession: " + ((video.Recorder) videoState.owner).encoderSession + " has been configured with a persistent in-progress recording.");
                return;
            }
            case 14: {
                // Kind 14 must run on the main thread, or the check fails. The cancellation flag
                // is raised before the listener is detached.
                preconditions.StateChecks.check("Surface update cancellation should only occur on main thread.", threads.Threads.isMainThread());
                ((AtomicBoolean) this.first).set(true);
                video.UpdateListener updateListener = (video.UpdateListener) this.third;
                UpdateRegistry registry = (core.MainUpdateRegistry) this.second;
                ((ArrayList) registry.builder.listeners).remove(updateListener);
                registry.activeListeners.remove(updateListener);
                return;
            }
            case 15: {
                audio.AudioSource audioSource = (audio.AudioSource) this.first;
                // Executor and callback are stored only at phase index 0. Indexes 1 and 2 raise an
                // AssertionError. Any other index returns without changing anything.
                int phaseIndex = util.VolumeHelper.index(audioSource.phase);
                if (phaseIndex != 0) {
                    if (phaseIndex == 1 || phaseIndex == 2) {
                        throw new AssertionError("The audio recording callback must be registered before the audio source is started.");
                    }
                    return;
                }
                audioSource.executor = (executors.SequentialExecutor) this.second;
                audioSource.callback = (handlers.CursorHandler) this.third;
                return;
            }
            case 16: {
                audio.AudioStream audioStream = ((audio.AudioStreamWrapper) this.first).stream;
                video.AudioCallback audioCallback = (video.AudioCallback) this.second;
                executors.SequentialExecutor callbackExecutor = (executors.SequentialExecutor) this.third;
                // Kind 16 requires that the stream has not been started and is not released. Only
                // then are the callback and its executor replaced.
                preconditions.StateChecks.check("AudioStream can not be started when setCallback.", !audioStream.started.get());
                audioStream.checkNotReleased();
                audioStream.audioCallback = audioCallback;
                audioStream.callbackExecutor = callbackExecutor;
                // On API 29 and later, the recording callback is unregistered and registered again
                // with the new executor. It is created only on first use, so both calls refer to
                // the same instance. Below API 29, only the fields are stored.
                if (Build.VERSION.SDK_INT >= 29) {
                    audio.RecordingCallback recordingCallback = audioStream.recordingCallback;
                    if (recordingCallback != null) {
                        audiocompat.AudioRecordCompat.unregister(audioStream.audioRecord, recordingCallback);
                    }
                    if (audioStream.recordingCallback == null) {
                        audioStream.recordingCallback = new audio.RecordingCallback(audioStream);
                    }
                    audiocompat.AudioRecordCompat.register(audioStream.audioRecord, callbackExecutor, audioStream.recordingCallback);
                    return;
                }
                return;
            }
            case 17: {
                analytics.AnalyticsPlugin analyticsPlugin = (analytics.AnalyticsPlugin) this.first;
                String value = (String) this.second;
                tasks.TaskSource taskSource = (tasks.TaskSource) this.third;
                try {
                    FirebaseAnalytics firebaseAnalytics = analyticsPlugin.analytics;
                    // When analytics is not initialized, either call on the next two lines ends
                    // the branch with an exception. An Exception from anywhere in this try is
                    // passed to setException.
                    if (firebaseAnalytics == null) {
                        checks.Intrinsics.throwUninitialized("analytics");
                        throw null;
                    }
                    p0 measurement = firebaseAnalytics.a;
                    measurement.getClass();
                    measurement.c(new c0_2(measurement, value));
                    // On success the task completes with null. No value is returned to the caller.
                    taskSource.setResult(null);
                } catch (Exception e) {
                    taskSource.setException(e);
                }
                return;
            }
            case 18: {
                apps.AppInstance firebaseApp = (apps.AppInstance) this.second;
                tasks.TaskSource taskSource = (tasks.TaskSource) this.third;
                HashMap cache = plugin.CorePlugin.cache;
                ((plugin.CorePlugin) this.first).getClass();
                try {
                    // Deletion is checked before the name is read and again before the options are
                    // read. A deleted app therefore fails the task through the catch.
                    firebaseApp.checkNotDeleted();
                    String name = firebaseApp.name;
                    firebaseApp.checkNotDeleted();
                    plugin.OptionsMessage options = plugin.CorePlugin.toMessage(firebaseApp.options);
                    Boolean dataCollectionEnabled = firebaseApp.isDataCollectionEnabled();
                    Map pluginConstants = (Map) j2_2.e(FlutterFirebasePluginRegistry.getPluginConstantsForFirebaseApp(firebaseApp));
                    plugin.AppMessage message = new plugin.AppMessage();
                    // A null name or null plugin constants raise an IllegalStateException. The
                    // catch turns it into a failed task rather than a half-filled message.
                    if (name == null) {
                        throw new IllegalStateException("Nonnull field \"name\" is null.");
                    }
                    message.name = name;
                    message.options = options;
                    message.dataCollectionEnabled = dataCollectionEnabled;
                    if (pluginConstants == null) {
                        throw new IllegalStateException("Nonnull field \"pluginConstants\" is null.");
                    }
                    message.pluginConstants = pluginConstants;
                    taskSource.setResult(message);
                } catch (Exception e) {
                    taskSource.setException(e);
                }
                return;
            }
            case 19: {
                apps.AppInstance firebaseApp = (apps.AppInstance) this.first;
                configplugin.ConfigPlugin configPlugin = (configplugin.ConfigPlugin) this.second;
                tasks.TaskSource taskSource = (tasks.TaskSource) this.third;
                try {
                    rollouts.RemoteSettings remoteSettings = ((rollouts.SettingsComponent) firebaseApp.get(rollouts.SettingsComponent.class)).get();
                    checks.Intrinsics.checkExpression(remoteSettings, "getInstance(...)");
                    configPlugin.getClass();
                    HashMap description = configplugin.ConfigPlugin.describe(remoteSettings);
                    // The result copies the description map and then adds "parameters",
                    // overwriting any entry the description already had under that key.
                    HashMap result = new HashMap<>(description);
                    result.put("parameters", configplugin.ConfigPlugin.parameters(remoteSettings.getAll()));
                    taskSource.setResult(result);
                } catch (Exception e) {
                    taskSource.setException(e);
                }
                return;
            }
            case 20: {
                Map defaultsMap = (Map) this.first;
                rollouts.RemoteSettings remoteSettings = (rollouts.RemoteSettings) this.second;
                tasks.TaskSource taskSource = (tasks.TaskSource) this.third;
                try {
                    defaults.DefaultsBuilder builder = new defaults.DefaultsBuilder();
                    builder.values = new HashMap<>();
                    // Only String, Long, Integer, Double, Boolean and null values are stored; values
                    // of any other type are silently left out. For example, {"a": 3, "b": true}
                    // stores a as "3" and b as "true".
                    for (Map.Entry entry : (Set<Map.Entry>) defaultsMap.entrySet()) {
                        // A key that is not a String throws a ClassCastException. The catch below
                        // turns it into a task failure, and no defaults are applied.
                        String key = (String) entry.getKey();
                        Object value = entry.getValue();
                        if (value instanceof String) {
                            builder.values.put(key, (String) value);
                        } else if (value instanceof Long) {
                            builder.values.put(key, Long.toString(((Number) value).longValue()));
                        } else if (value instanceof Integer) {
                            builder.values.put(key, Long.toString(((Number) value).intValue()));
                        } else if (value instanceof Double) {
                            builder.values.put(key, Double.toString(((Number) value).doubleValue()));
                        } else if (value instanceof Boolean) {
                            builder.values.put(key, Boolean.toString((Boolean) value));
                        } else if (value == null) {
                            builder.values.put(key, null);
                        }
                    }
                    // The converted map is wrapped in Defaults and applied by a kind-2 ConfigTask
                    // on the remote settings executor. taskSource completes with null only after
                    // that call returns without an exception.
                    defaults.Defaults settings = new defaults.Defaults(0);
                    settings.values = builder.values;
                    messaging.ConfigTask task = new messaging.ConfigTask(remoteSettings, settings, 2);
                    j2_2.e(j2_2.h(remoteSettings.executor, task));
                    taskSource.setResult(null);
                } catch (Exception e) {
                    taskSource.setException(e);
                }
                return;
            }
            case 21: {
                // No error code is carried into the exception, only the message and the cause.
                codec.EncodeException exception = new codec.EncodeException((String) this.second, (Throwable) this.third);
                ((codec.EncoderCallback) this.first).onError(exception);
                return;
            }
            case 22: {
                codec.Encoder encoder = (codec.Encoder) this.first;
                ArrayList returned = (ArrayList) this.second;
                Runnable runnable = (Runnable) this.third;
                // At state 8 the codec is neither stopped nor flushed, but the runnable and the
                // state handling below still run.
                if (encoder.state != 8) {
                    if (!returned.isEmpty()) {
                        logging.Logs.debug(encoder.tag, "encoded data and input buffers are returned");
                    }
                    // The codec is stopped outright in three cases: the input is not a surface,
                    // flushing is skipped, or the stop-after-surface-removal quirk is registered.
                    // Otherwise a surface input is stopped or flushed according to stopOnFlush,
                    // and codecFlushed is set in both of those cases.
                    if (!(encoder.input instanceof codec.SurfaceInput) || encoder.skipFlush || quirks.Quirks.registry.get(StopCodecAfterSurfaceRemovalCrashMediaServerQuirk.class) != null) {
                        logging.Logs.debug(encoder.tag, "mMediaCodec.stop()");
                        encoder.mediaCodec.stop();
                    } else {
                        if (encoder.stopOnFlush) {
                            logging.Logs.debug(encoder.tag, "mMediaCodec.stop()");
                            encoder.mediaCodec.stop();
                        } else {
                            logging.Logs.debug(encoder.tag, "mMediaCodec.flush()");
                            encoder.mediaCodec.flush();
                        }
                        encoder.codecFlushed = true;
                    }
                }
                // The runnable runs after the codec call. The state is read afterwards, so a
                // change made by the runnable decides what follows.
                runnable.run();
                int finalState = encoder.state;
                // State 7 completes the release and skips the reset and restart below.
                if (finalState == 7) {
                    encoder.completeRelease();
                    return;
                }
                // A codec left unflushed is reset before the state returns to 1. Example: final
                // state 6 with codecFlushed true skips the reset, sets state 1, then starts and
                // immediately stops the codec. State 5 only starts it.
                if (!encoder.codecFlushed) {
                    encoder.resetCodec();
                }
                encoder.setState(1);
                if (finalState == 5 || finalState == 6) {
                    encoder.startCodec();
                    if (finalState == 6) {
                        encoder.stopCodec();
                        return;
                    }
                    return;
                }
                return;
            }
            case 23: {
                codec.ObservableInput input = (codec.ObservableInput) this.first;
                Map observers = input.observers;
                BufferObserver observer = (BufferObserver) this.second;
                // The null checks on observer and executor throw before anything is registered.
                observer.getClass();
                Executor executor = (Executor) this.third;
                executor.getClass();
                // Registering an observer that is already present replaces its executor. A
                // NotifyTask is then posted with the current buffer state, so the new observer
                // hears that state right away.
                observers.put(observer, executor);
                buffers.BufferState bufferState = input.bufferState;
                executor.execute(new codec.NotifyTask(observer, bufferState, 5));
                return;
            }
            case 24: {
                Executor executor2 = (Executor) this.second;
                codec.EncoderCallback encoderCallback = (codec.EncoderCallback) this.third;
                codec.Encoder encoder = ((codec.AudioController) this.first).encoder;
                // At state 8 nothing is posted. A null callback throws a NullPointerException that
                // escapes this task. A rejected post is only logged.
                if (encoder.state != 8) {
                    try {
                        Objects.requireNonNull(encoderCallback);
                        executor2.execute(new codec.ErrorTask(encoderCallback, 1));
                    } catch (RejectedExecutionException e) {
                        logging.Logs.error(encoder.tag, "Unable to post to the supplied executor.", e);
                    }
                }
                return;
            }
            case 25: {
                Map arguments = (Map) this.second;
                tasks.TaskSource taskSource = (tasks.TaskSource) this.third;
                ((messagingplugin.MessagingPlugin) this.first).getClass();
                try {
                    FirebaseMessaging firebaseMessaging = FirebaseMessaging.c();
                    // A missing "enabled" argument raises a NullPointerException, and a
                    // non-Boolean value raises a ClassCastException. Both are caught below and
                    // fail the task.
                    Object enabled = arguments.get("enabled");
                    Objects.requireNonNull(enabled);
                    firebaseMessaging.i((Boolean) enabled);
                    // The result map holds a single entry, isAutoInitEnabled, read after the new
                    // setting was applied.
                    AbstractMap result = new support.CursorMap(0);
                    result.put("isAutoInitEnabled", firebaseMessaging.e.d());
                    taskSource.setResult(result);
                } catch (Exception e) {
                    taskSource.setException(e);
                }
                return;
            }
            // Kinds 26, 27 and 28 and the default branch only unpack the three fields and forward
            // them, in field order, to static helpers on ScreenshotRecorder and
            // PersistableLinkedList.
            case 26:
                ScreenshotRecorder.c((ScreenshotRecorder) this.first, (Window) this.second, (View) this.third);
                return;
            case 27:
                ScreenshotRecorder.a((ScreenshotRecorder) this.first, (View) this.second, (ArrayList) this.third);
                return;
            case 28:
                ScreenshotRecorder.b((ScreenshotRecorder) this.first, (ViewHierarchyNode) this.second, (View) this.third);
                return;
            default:
                // Any kind without a case of its own lands here, so its fields must hold a list, a
                // recording and a cache.
                PersistableLinkedList.b((PersistableLinkedList) this.first, (ReplayRecording) this.second, (ReplayCache) this.third);
                return;
        }
    }
}
