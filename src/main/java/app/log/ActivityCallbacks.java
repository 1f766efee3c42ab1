/*
 * Extends the platform activity lifecycle callbacks with an attach hook, a configuration hook that
 * takes a ResultCallback, and an integer order.
 */
package app.log;

import android.app.Activity;
import android.app.Application;

import app.callback.ResultCallback;

public interface ActivityCallbacks extends Application.ActivityLifecycleCallbacks {

    void onActivityAttached(Activity activity);

    void onConfigured(ResultCallback resultCallback);

    int getOrder();
}
