/*
 * A timer job that compares the current activity's screen orientation with the one stored in the
 * app-wide metrics. When the orientation has changed and the metrics are not locked, it saves the
 * new value and repositions the settings overlay. It does nothing when Config.disabled is set or
 * no activity is current.
 */
package app.log;

import android.app.Activity;
import android.content.Context;

import checks.NullChecks;
import lifecycle.AppContext;
import metrics.Metrics;
import root.AppRoot;

import java.util.TimerTask;

public final class OrientationCheckTask extends TimerTask {
    public final Settings settings;

    public OrientationCheckTask(Settings settings) {
        this.settings = settings;
    }

    @Override
    public final void run() {
        try {
            Context context = (Activity) AppContext.currentActivity();
            if (!Config.disabled && context != null) {
                int orientation = context.getResources().getConfiguration().orientation;
                // Creates the shared root on first use, so the metrics lookup below has an
                // instance.
                if (AppRoot.instance == null) {
                    AppRoot.instance = new AppRoot();
                }
                AppRoot appRoot = AppRoot.instance;
                NullChecks.checkNotNull(appRoot);
                Metrics metrics = appRoot.metrics;
                if (metrics.orientation != orientation && !metrics.locked) {
                    metrics.orientation = orientation;
                    this.settings.overlay.reposition(0.0f, 0.0f, 10);
                }
            }
        } catch (Exception e) {
            // The exception is caught and printed so it does not escape run, which would cancel
            // the Timer's thread.
            e.printStackTrace();
        }
    }
}
