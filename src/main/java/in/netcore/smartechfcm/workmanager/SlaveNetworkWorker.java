/*
 * Sends one queued network request tied to a database row. It returns success without sending when
 * the row's status is "0". Otherwise it picks a payload, using the one passed in for register,
 * Xiaomi register, update and exception types and the stored row for the rest. It posts that
 * payload; on HTTP 200 it updates preference flags for some types and deletes the row. On a
 * non-200 reply or an exception the row status is set back to 0, and onStopped does the same
 * through the rowId field, which is -1 once the row is deleted.
 */
package in.netcore.smartechfcm.workmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import in.netcore.smartechfcm.database.EventDatabase;
import in.netcore.smartechfcm.logging.Logger;
import in.netcore.smartechfcm.model.RequestType;
import in.netcore.smartechfcm.network.HttpClient;
import in.netcore.smartechfcm.preferences.PreferenceHelper;
import in.netcore.smartechfcm.utils.CommonUtils;
import in.netcore.smartechfcm.utils.HttpResponse;

import org.json.JSONObject;

public class SlaveNetworkWorker extends Worker {
    private static final String logTag = SlaveNetworkWorker.class.getSimpleName();

    private EventDatabase database = null;
    /**
     * A boxed Long that is unboxed when passed to resetRowStatus. Starting at -1 means an
     * onStopped before doWork touches no row.
     */
    private Long rowId = -1L;

    public SlaveNetworkWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    // Work types 6 and 9 get the sending worker and row id added to their payload
    private String attachWorkerTag(String json, long rowId, int workType) {
        if (
                workType == 6 ||
                        workType == 9
        ) {
            try {
                JSONObject source = new JSONObject(json);
                source.put("worker", "Network-->" + rowId);
                json = source.toString();
            } catch (Exception e) {
                Logger.error(logTag, CommonUtils.getStackTrace(e));
            }
        }
        return json;
    }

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
            String requestJson = getInputData().getString("workmanager_task_data");
            rowId = getInputData().getLong("workmanager_task_db_row_id", -1);
            int workType = getInputData().getInt("workmanager_task_type", -1);

            database = EventDatabase.getInstance(context);
            String rowStatus = database.getRowStatus(rowId);
            // The status string is compared ignoring case, and a row reading "0" is not sent, yet
            // the run still reports success.
            if (rowStatus.equalsIgnoreCase("0")) {
                return Result.success();
            }

            String databaseRequestJson = database.getRequestData(rowId);
            // These types send the data passed to the worker, all others the stored row
            if (RequestType.REGISTER.getCode() == workType
                    || RequestType.REGISTER_XIAOMI.getCode() == workType
                    || RequestType.UPDATE.getCode() == workType
                    || RequestType.EXCEPTION.getCode() == workType) {
                requestJson = attachWorkerTag(requestJson, rowId, workType);
            } else {
                requestJson = attachWorkerTag(databaseRequestJson, rowId, workType);
                // The emptiness test reads the untagged stored value, so an empty row only costs a
                // logged parse error in attachWorkerTag before success is returned.
                if (databaseRequestJson.isEmpty()) {
                    return Result.success();
                }
            }

            HttpResponse httpResponse = HttpClient.post(context, url, requestJson);
            if (httpResponse.statusCode == 200) {

                // Only the REGISTER reply body is parsed. A missing "panelStatus" defaults to 1
                // and a missing "bar" defaults to 0, and the pending flag is cleared to 0 in every
                // case.
                if (workType == RequestType.REGISTER.getCode()) {
                    JSONObject jsonObject = new JSONObject(httpResponse.body);
                    int panelStatus = jsonObject.optInt("panelStatus", 1);
                    int badges = jsonObject.optInt("bar", 0);

                    PreferenceHelper.getInstance(getApplicationContext()).setPanelStatus(panelStatus);
                    PreferenceHelper.getInstance(getApplicationContext()).setPendingFlag(0);
                    PreferenceHelper.getInstance(getApplicationContext()).setBar(badges);
                }
                // Successful Xiaomi registration and profile push requests clear their own
                // preference markers, so they are not reported as outstanding again.
                if (workType == RequestType.REGISTER_XIAOMI.getCode()) {
                    PreferenceHelper.getInstance(getApplicationContext()).setXiaomiRegistered(0);
                }
                if (workType == RequestType.PROFILE_PUSH.getCode()) {
                    PreferenceHelper.getInstance(getApplicationContext()).setProfilePushSent(false);
                }
                // As in the upload worker, rowId is cleared only when a row was actually deleted,
                // so a later onStopped can still reset a row that survived.
                int deletedRowCount = database.deleteRow(rowId);
                if (deletedRowCount > 0) {
                    rowId = -1L;
                }
                return Result.success();
            } else {
                // The status code is logged before the row is reset to 0 and the job fails,
                // leaving the row for a later attempt.
                Logger.info(logTag, "Netcore: Request fail with response " + httpResponse.statusCode);
                resetRowStatus(rowId);
                return Result.failure();
            }
        } catch (Exception e) {
            Logger.error(logTag, CommonUtils.getStackTrace(e));
            resetRowStatus(rowId);
            return Result.failure();
        }
    }
}
