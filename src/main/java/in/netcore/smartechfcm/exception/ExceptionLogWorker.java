/*
 * Background job that posts a URL and payload, both taken from its work input, and reports success
 * only when the server replies with HTTP 200. With no network, with any other status, or when
 * anything throws, it logs where relevant and returns failure. No path returns a retry result.
 */
package in.netcore.smartechfcm.exception;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import in.netcore.smartechfcm.logging.Logger;
import in.netcore.smartechfcm.network.HttpClient;
import in.netcore.smartechfcm.utils.CommonUtils;
import in.netcore.smartechfcm.utils.HttpResponse;

public class ExceptionLogWorker extends Worker {
    private static final String logTag = ExceptionLogWorker.class.getSimpleName();

    public ExceptionLogWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Context context = getApplicationContext();
            String url = getInputData().getString("workmanager_task_url");
            String data = getInputData().getString("workmanager_task_data");

            if (CommonUtils.isNetworkAvailable(context)) {
                HttpResponse httpResponse = HttpClient.post(context, url, data);
                // Only exactly 200 counts: any other status, including other 2xx codes, ends the
                // job as failed.
                if (httpResponse.statusCode == 200) {
                    return Result.success();
                } else {
                    return Result.failure();
                }
            } else {
                Logger.info(logTag, " Network not available");
            }
        } catch (Exception e) {
            Logger.error(logTag, CommonUtils.getStackTrace(e));
        }
        return Result.failure();
    }
}
