package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class PackageInfoHelper {
    /**
     * PackageInfoFlags exists from API 33; flag 0 requests no optional fields.
     */
    public static PackageInfo fetchPackageInfo(PackageManager manager, Context context) throws PackageManager.NameNotFoundException {
        String pkg = context.getPackageName();
        PackageManager.PackageInfoFlags flags = PackageManager.PackageInfoFlags.of(0L);
        return manager.getPackageInfo(pkg, flags);
    }
}
