/*
 * Pull-style sync job. It posts the app id, guid, last sync time and platform/SDK fields as JSON,
 * waits 20 seconds, then hands the response body to SyncRequester. Based on the result it
 * schedules either a follow-up sync or a retry. The last sync time is then set to the current time
 * whether or not the sync succeeded. An exception anywhere yields failure and leaves the stored
 * time unchanged.
 */
package in.netcore.smartechfcm.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import in.netcore.smartechfcm.logging.Logger;
import in.netcore.smartechfcm.network.HttpClient;
import in.netcore.smartechfcm.preferences.PreferenceHelper;
import in.netcore.smartechfcm.sync.SyncRequester;
import in.netcore.smartechfcm.sync.SyncResult;
import in.netcore.smartechfcm.utils.CommonUtils;
import in.netcore.smartechfcm.utils.HttpResponse;
import in.netcore.smartechfcm.utils.JsonBodyBuilder;
import in.netcore.smartechfcm.workmanager.WorkScheduler;

import java.util.HashMap;

public class SlavePushAmpWorker extends Worker {
    public SlavePushAmpWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static final String logTag = SlavePushAmpWorker.class.getSimpleName();

    @NonNull
    @Override
    public Result doWork() {
        try {
            PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(getApplicationContext());
            String appId = preferenceHelper.getAppId();
            String guid = preferenceHelper.getGuid();
            long lastUpdatedTime = preferenceHelper.getLastSyncTime();

            HashMap<String,String> map = new HashMap<>();
            map.put("appid", appId);
            map.put("guid", guid);
            // "lts" carries the value stored by the previous successful run of this method,
            // converted to a decimal string.
            map.put("lts", String.valueOf(lastUpdatedTime));
            map.put("type", "android");
            map.put("sdkversion", "2.2.21");

            HttpResponse httpResponse = HttpClient.postJson(JsonBodyBuilder.build(map));
            // waiting 20s
            Thread.sleep(20000);
            SyncResult result = SyncRequester.sync(this.getApplicationContext(), httpResponse.body);
            // A successful sync that needs no more work schedules nothing. Only an unsuccessful
            // one schedules a retry.
            if(result.success){
                if(result.needsSync){
                    WorkScheduler.scheduleSync(getApplicationContext());
                }
            }else{
                WorkScheduler.scheduleRetry(getApplicationContext());
            }

            //Updating Last Sync time
            preferenceHelper = PreferenceHelper.getInstance(this.getApplicationContext());
            // The stored value is CommonUtils.now() divided by 1000, which is the unit the next
            // run sends back as "lts".
            long currentTime = CommonUtils.now() / 1000;
            preferenceHelper.setLastSyncTime(currentTime);

            return Result.success();
        } catch (Exception e) {
            Logger.error(logTag, CommonUtils.getStackTrace(e));
            return Result.failure();
        }
    }
}
