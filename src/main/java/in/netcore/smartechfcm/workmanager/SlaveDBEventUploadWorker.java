/*
 * Uploads one stored event row. It reads the row's request JSON by the id in its input, marks the
 * row with status 1 while posting it to the given URL, and deletes the row on HTTP 200. Otherwise
 * it sets the status back to 0, which lets SlaveDBSyncWorker enqueue the row again. The row id is
 * kept in a field so onStopped can reset a row left in flight. It becomes -1 once the row is
 * deleted, so no later reset touches it.
 */
package in.netcore.smartechfcm.workmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import in.netcore.smartechfcm.database.EventDatabase;
import in.netcore.smartechfcm.logging.Logger;
import in.netcore.smartechfcm.network.HttpClient;
import in.netcore.smartechfcm.utils.CommonUtils;
import in.netcore.smartechfcm.utils.HttpResponse;

public class SlaveDBEventUploadWorker extends Worker {
    public static final String logTag = SlaveDBEventUploadWorker.class.getSimpleName();
    private EventDatabase database;
    /**
     * Starts at -1, so if onStopped runs before doWork has loaded the database, resetRowStatus
     * skips the call.
     */
    private long rowId = -1;

    public SlaveDBEventUploadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Ids of 0 or below, including the -1 default for a missing input, are never written.
     */
    private void resetRowStatus(long rowId) {
        if (rowId > 0)
            database.updateStatus(String.valueOf(rowId), 0);
    }

    @Override
    public void onStopped() {
        super.onStopped();
        try {
            resetRowStatus(rowId);
        } catch (Exception e) {
            Logger.error(logTag, CommonUtils.getStackTrace(e));
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Context context = getApplicationContext();
            String url = getInputData().getString("workmanager_task_url");
            rowId = getInputData().getLong("workmanager_task_db_row_id", -1);

            database = EventDatabase.getInstance(context);

            String requestJson = database.getRequestData(rowId);
            // An empty stored request means there is nothing to send. The job returns success
            // without touching the row status.
            if (requestJson.isEmpty()) {
                return Result.success();
            }

            // Status 1 is set before the post, so a concurrent SlaveDBSyncWorker scan skips this
            // row while it is being sent.
            database.updateStatus(String.valueOf(rowId), 1);
            HttpResponse httpResponse = HttpClient.post(context, url, requestJson);
            if (httpResponse.statusCode == 200) {
                int deletedRowCount = database.deleteRow(rowId);
                // If the delete affects no row, rowId is kept, so a later onStopped would still
                // reset that id to 0.
                if(deletedRowCount>0){
                    rowId = -1;
                }
                return Result.success();
            } else {
                resetRowStatus(rowId);
                return Result.failure();
            }
        } catch (Exception e) {
            resetRowStatus(rowId);
            Logger.error(logTag, CommonUtils.getStackTrace(e));
            return Result.failure();
        }
    }
}
