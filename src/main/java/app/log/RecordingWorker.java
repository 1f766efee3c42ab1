/*
 * Activity lifecycle callback that drives screen recording. It counts resumed activities in the
 * static resumedCount and attaches a RecorderListener for each newly counted activity. When a
 * pause drops the count to zero, or a stop finds pendingResume set, it submits a TaskRunnable on a
 * fresh executor. SdkCore, RecordingController, StateHolder and the RecorderListener are created
 * on first use and then reused. The flags skipNextResume, scheduled, restarted, pendingResume and
 * paused carry state between callbacks, so each call depends on the earlier ones.
 */
package app.log;

import android.app.Activity;
import android.os.Bundle;

import app.callback.ResultCallback;
import app.context.AppContextHolder;
import app.core.SdkCore;
import app.recorder.RecorderListener;
import app.recording.RecordingController;
import app.sessionutil.SessionHelper;
import app.tasks.TaskRunnable;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kotlin.jvm.internal.Intrinsics;

public final class RecordingWorker implements ActivityCallbacks {
    public final VideoPauseController lifecycleListener;
    public final SessionHelper crashHandler;
    public final ScreenRecorder recorder;
    /**
     * Counts the activities this worker has counted in onActivityAttached; getOrder returns it.
     */
    public int generation;
    /**
     * When true, the next onActivityResumed skips attaching. Any attach clears it, so at most one
     * resume is skipped.
     */
    public boolean skipNextResume;
    public boolean paused;
    public boolean restarted;
    /**
     * Set once a task has been submitted; the next attach then sets restarted.
     */
    public boolean scheduled;
    public boolean pendingResume;
    /**
     * The last submitted task. scheduleTask cancels it with interruption before submitting a new
     * one.
     */
    public Future pendingTask;
    public final ProxyHolder config;
    /**
     * Shared by all workers. A counted attach raises it and every pause lowers it, and
     * scheduleTask only proceeds when it is 0.
     */
    public static int resumedCount;

    public RecordingWorker(boolean skipNextResume, ProxyHolder proxyHolder, VideoPauseController videoPauseController, SessionHelper sessionHelper, ScreenRecorder screenRecorder) {
        AsciiUtils.getInstance().initialize();
        this.skipNextResume = skipNextResume;
        this.config = proxyHolder;
        this.lifecycleListener = videoPauseController;
        this.crashHandler = sessionHelper;
        this.recorder = screenRecorder;
    }

    @Override
    public final int getOrder() {
        return this.generation;
    }

    /**
     * Returns at once while any activity is counted. Otherwise, if the recorder's current screen
     * matches the core's screen rules, the session state is flagged before the task is submitted.
     */
    public final void scheduleTask() {
        if (resumedCount != 0) {
            return;
        }
        if (SdkCore.instance == null) {
            SdkCore.instance = new SdkCore();
        }
        SdkCore core = SdkCore.instance;
        Intrinsics.checkNotNull(core);
        // currentScreen is cast to String, so it must hold a String or null.
        String str = (String) this.recorder.currentScreen;
        if (core.screenRules.matches(str)) {
            if (SdkCore.instance == null) {
                SdkCore.instance = new SdkCore();
            }
            SdkCore core2 = SdkCore.instance;
            Intrinsics.checkNotNull(core2);
            core2.sessionState.flagged = true;
        }
        // Cancelling the previous task keeps at most one pending per worker. Each call submits to
        // a new single-thread executor, shut down at once so that its thread ends with the task.
        Future future = this.pendingTask;
        if (future != null) {
            future.cancel(true);
        }
        this.scheduled = true;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        this.pendingTask = executor.submit(new TaskRunnable(this, 7));
        executor.shutdown();
    }

    @Override
    public final void onActivityAttached(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        String[] names = AppContextHolder.names;
        // The activity (held weakly) and its application context are stored before the count test,
        // so even an uncounted attach updates them.
        AppContextHolder.activityRef = new WeakReference<>(activity);
        AppContextHolder.appContext = activity.getApplicationContext();
        this.skipNextResume = false;
        if (this.scheduled) {
            this.restarted = true;
        }
        String canonicalName = activity.getClass().getCanonicalName();
        // An activity is counted when none is counted yet, when AppContextHolder reports no
        // current activity, or when its class name differs from the current activity's. For
        // example, with a count of 1 and a current activity of class A, another A adds nothing,
        // while a B raises the count to 2. A null canonical name, as for anonymous classes, never
        // passes the third test.
        if (resumedCount == 0 || AppContextHolder.currentActivity() == null || (canonicalName != null && !canonicalName.equals(AppContextHolder.currentActivity().getClass().getCanonicalName()))) {
            resumedCount++;
            this.generation++;
            // Only a counted attach reaches StateHolder. StateHolder, its core, its
            // RecordingController (built with 4) and its RecorderListener are each created once,
            // and the listener is then attached to the activity.
            if (StateHolder.instance == null) {
                if (SdkCore.instance == null) {
                    SdkCore.instance = new SdkCore();
                }
                SdkCore core = SdkCore.instance;
                Intrinsics.checkNotNull(core);
                if (RecordingController.instance == null) {
                    RecordingController.instance = new RecordingController(4);
                }
                RecordingController recordingController = RecordingController.instance;
                Intrinsics.checkNotNull(recordingController);
                StateHolder.instance = new StateHolder(core, recordingController);
            }
            StateHolder stateHolder = StateHolder.instance;
            Intrinsics.checkNotNull(stateHolder);
            if (stateHolder.recorderListener == null) {
                stateHolder.recorderListener = new RecorderListener(2, stateHolder.settings(), stateHolder.sessionData(), stateHolder.screenData(), false);
            }
            RecorderListener recorderListener = stateHolder.recorderListener;
            Intrinsics.checkNotNull(recorderListener);
            recorderListener.attach(activity, false);
        }
    }

    @Override
    public final void onConfigured(ResultCallback resultCallback) {
        // Stored in a static field, so the last configured callback is the one used process-wide.
        AsciiUtils.resultCallback = resultCallback;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Fragment callback registration errors are printed and swallowed, so activity creation
        // goes on.
        try {
            this.crashHandler.getClass();
            SessionHelper.registerFragmentCallbacks(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Cleared on each pause and set in onActivityStopped, so paused is true from a stop until
        // the next pause.
        this.paused = false;
        this.recorder.onPause(activity);
        this.lifecycleListener.onPause(activity);
        // A pause with nothing counted logs an integration warning. The count still drops, for
        // example to -1, and scheduleTask then does nothing until later attaches bring the count
        // back to 0.
        if (resumedCount == 0) {
            Loggers.withTag("UXCam").log("UXCam 3.7.3[615](Warning): Error in integration, see integration docs for instruction.");
        }
        resumedCount--;
        // Submits only if this pause brought the count to exactly zero.
        scheduleTask();
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // The recorder sees every resume; only attaching depends on skipNextResume.
        this.recorder.onResume(activity);
        if (this.skipNextResume) {
            this.skipNextResume = false;
        } else {
            onActivityAttached(activity);
        }
        this.pendingResume = false;
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(bundle, "outState");
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // One stop schedules at most once, because the flag is cleared first.
        if (this.pendingResume) {
            this.pendingResume = false;
            scheduleTask();
        }
        this.paused = true;
    }
}
