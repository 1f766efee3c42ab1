/*
 * Scans the event database for pending requests and enqueues one SlaveDBEventUploadWorker per
 * eligible row. Each work is named by the row id and uses ExistingWorkPolicy.KEEP, so a row whose
 * work is still queued or running is not queued twice. Rows with status 1, which the upload worker
 * sets while sending, are skipped, as are rows with a blank payload. The list is read before the
 * 5-second pause, so rows added during the pause wait for the next run.
 */
package in.netcore.smartechfcm.workmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import in.netcore.smartechfcm.database.EventDatabase;
import in.netcore.smartechfcm.logging.Logger;
import in.netcore.smartechfcm.model.PendingRequest;
import in.netcore.smartechfcm.utils.CommonUtils;

import java.util.ArrayList;

public class SlaveDBSyncWorker extends Worker {
    public static final String logTag = SlaveDBSyncWorker.class.getSimpleName();

    public SlaveDBSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Context context = getApplicationContext();

            EventDatabase database = EventDatabase.getInstance(context);
            final ArrayList<PendingRequest> requests = database.getPendingRequests();

            // Delaying initial execution
            Thread.sleep(5000);

            for (PendingRequest item : requests) {
                // Ids must be positive, which matches the check the upload workers apply before
                // resetting a row's status.
                if (item.rowId > 0 && item.status != 1) {
                    Data.Builder dataBuilder = new Data.Builder();
                    dataBuilder.putString("workmanager_task_url", item.url);
                    dataBuilder.putLong("workmanager_task_db_row_id", item.rowId);

                    Data inputData = dataBuilder.build();
                    // Only the URL and row id are passed on; the upload worker reloads the payload
                    // itself, so the payload is tested here only to skip blank rows.
                    if (!item.data.trim().isEmpty()) {
                        OneTimeWorkRequest task = new OneTimeWorkRequest.Builder(SlaveDBEventUploadWorker.class)
                                .setInputData(inputData)
                                .build();

                        WorkManager workManager = WorkManager.getInstance(context);
                        // For example, row 42 is enqueued under the name "42", and while that work
                        // is pending or running, a second scan leaves it as it is.
                        workManager.enqueueUniqueWork(String.valueOf(item.rowId), ExistingWorkPolicy.KEEP, task);
                    }

                }
            }

        } catch (Exception e) {
            Logger.error(logTag, CommonUtils.getStackTrace(e));
            return Result.failure();
        }
        return Result.success();
    }
}
