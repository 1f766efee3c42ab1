/*
 * Records time to interactive for a launch. On the first focus gain of the activity's window it
 * stores System.currentTimeMillis minus the tracker's startTime into the tracker's
 * AppLaunchMetrics, then unregisters itself. Focus loss changes nothing and leaves the listener
 * registered.
 */
package app.log;

import android.app.Activity;
import android.view.ViewTreeObserver;

import app.metrics.LaunchTracker;

public final class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final LaunchTracker tracker;
    public final Activity activity;

    public WindowFocusListener(LaunchTracker tracker, Activity activity) {
        this.tracker = tracker;
        this.activity = activity;
    }

    @Override // android.view.ViewTreeObserver.OnWindowFocusChangeListener
    public final void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            long currentTimeMillis = System.currentTimeMillis();
            LaunchTracker launchTracker = this.tracker;
            long elapsed = currentTimeMillis - launchTracker.startTime;
            // Clamped so that a startTime later than now, for example after a clock change, stores
            // 0 rather than a negative time.
            if (elapsed <= 0) {
                elapsed = 0;
            }
            ((AppLaunchMetrics) launchTracker.metrics).timeToInteractive = elapsed;
            // Removing itself means later focus gains do not overwrite the first measurement.
            this.activity.getWindow().getDecorView().getViewTreeObserver().removeOnWindowFocusChangeListener(this);
        }
    }
}
