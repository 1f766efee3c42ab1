package app.log;

import android.util.Log;

public final class Logger2 {
    public final ThreadLocal tag;
    public final int level;

    public Logger2(int level) {
        this.level = level;
        this.tag = new ThreadLocal();
    }

    public void log(String str, Object... objArr) {
        // Level 0 only forwards to every active logger; any other level writes to Log.i.
        switch (this.level) {
            case 0:
                // forwards to every planted logger
                for (Logger2 logger2 : Logger3.activeLoggers) {
                    logger2.log(str, objArr);
                }
                break;
            default:
                // The per-thread tag is consumed by one call, so it applies only to the next
                // message on that thread.
                String simpleName = (String) this.tag.get();
                if (simpleName != null) {
                    this.tag.remove();
                } else {
                    simpleName = "UXCam 3.7.3[615]";
                }
                // Empty messages are dropped just like null ones.
                if (str != null && str.length() == 0) {
                    str = null;
                }
                if (str != null) {
                    // Formatting happens only when arguments are passed.
                    if (objArr.length > 0) {
                        str = String.format(str, objArr);
                    }
                    switch (this.level) {
                        case 0:
                            throw new AssertionError("Missing override for log method.");
                        default:
                            Log.i(simpleName, str);
                            break;
                    }
                }
                break;
        }
    }
}
