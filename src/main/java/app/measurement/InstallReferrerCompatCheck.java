/*
 * Answers one yes/no check in one of two modes, fixed by which constructor ran. Mode 0 is set by
 * the ServiceCoordinator constructor. It looks up an installed package by name and reports whether
 * its version code reaches a fixed threshold. It logs and returns false when no package-manager
 * wrapper is available or the lookup throws. Mode 1 is set by the StartupContext constructor. It
 * only reports whether the host logger's tag is loggable at level 3.
 */
package app.measurement;

import android.content.pm.PackageInfo;
import android.util.Log;

import packageinfo.PackageInfoLookup;
import startup.StartupContext;
import wrappers.PackageManagerWrappers;

public final class InstallReferrerCompatCheck {
    public final MeasurementHost measurement;
    public final int mode;

    public InstallReferrerCompatCheck(StartupContext startupContext, MeasurementHost host) {
        // The StartupContext argument is not stored; only the host is kept.
        this.mode = 1;
        this.measurement = host;
    }

    public final boolean isCompatible() {
        switch (this.mode) {
            case 0:
                PackageInfo packageInfo;
                MeasurementHost host = this.measurement;
                try {
                    // The wrapper is built from the host's context, so the host must have a
                    // context before this mode is used.
                    PackageInfoLookup lookup = PackageManagerWrappers.forContext(host.context);
                    if (lookup == null) {
                        Logger logger = host.logger;
                        MeasurementHost.checkLogger(logger);
                        logger.debugLog.log("Failed to get PackageManager for Install Referrer Play Store compatibility check");
                    } else {
                        packageInfo = lookup.getPackageInfo(128, "com.android.vending");
                        return packageInfo.versionCode >= 80837300;
                    }
                } catch (Exception e) {
                    Logger errorLogger = host.logger;
                    MeasurementHost.checkLogger(errorLogger);
                    errorLogger.debugLog.logValue(e, "Failed to retrieve Play Store version for Install Referrer");
                }
                // Both failure paths, the missing wrapper and the exception, end here and return
                // false.
                break;
            default:
                Logger logger = this.measurement.logger;
                MeasurementHost.checkLogger(logger);
                return Log.isLoggable(logger.getLogTag(), 3);
        }
        return false;
    }

    public InstallReferrerCompatCheck(ServiceCoordinator coordinator) {
        this.mode = 0;
        this.measurement = coordinator.measurementHost;
    }
}
