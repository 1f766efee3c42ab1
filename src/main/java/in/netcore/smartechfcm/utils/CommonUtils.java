package in.netcore.smartechfcm.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class CommonUtils {
    public static String getStackTrace(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null. A null manager and having no active network both count
        // as offline.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Wall-clock time in milliseconds.
     */
    public static long now() {
        // This follows the device clock, so it can jump back when the user changes the time.
        return System.currentTimeMillis();
    }
}
