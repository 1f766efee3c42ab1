package in.netcore.smartechfcm.workmanager;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import in.netcore.smartechfcm.worker.SlavePushAmpWorker;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the push-amp worker again: at once for the next sync, later for a retry.
 */
public class WorkScheduler {
    /**
     * After a failed sync, the worker waits this long before running again.
     */
    static final long RETRY_DELAY_MINUTES = 15;

    public static void scheduleSync(Context context) {
        enqueue(context, 0);
    }

    public static void scheduleRetry(Context context) {
        enqueue(context, RETRY_DELAY_MINUTES);
    }

    /**
     * Each call enqueues a new, non-unique request, so two calls run the worker twice. A delay of
     * 0 runs it as soon as WorkManager allows.
     */
    private static void enqueue(Context context, long delayMinutes) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SlavePushAmpWorker.class)
                .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }
}
