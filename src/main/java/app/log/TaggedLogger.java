/*
 * Logger whose behaviour depends on its level. Level 0 forwards each call to every logger in
 * Loggers.activeLoggers. Any other level writes to Android's Log.i under a one-shot thread-local
 * tag, or a fixed default tag when none is set.
 */
package app.log;

import android.util.Log;

public final class TaggedLogger {
    public final ThreadLocal tag;
    public final int level;

    public TaggedLogger(int level) {
        this.level = level;
        this.tag = new ThreadLocal();
    }

    public void log(String message, Object... args) {
        switch (this.level) {
            case 0:
                // forwards to every planted logger
                for (TaggedLogger logger : Loggers.activeLoggers) {
                    logger.log(message, args);
                }
                break;
            default:
                // The first message on a thread uses up the tag set by Loggers.withTag, which is
                // removed after reading; later calls use the default until withTag runs again.
                String tagName = (String) this.tag.get();
                if (tagName != null) {
                    this.tag.remove();
                } else {
                    tagName = "UXCam 3.7.3[615]";
                }
                // An empty message is treated like null and logged nothing, so log("") prints no
                // line.
                if (message != null && message.length() == 0) {
                    message = null;
                }
                if (message != null) {
                    // Formatting happens only when arguments are given, so a message containing %
                    // with no arguments is logged as it is. With arguments, a bad pattern throws
                    // IllegalFormatException.
                    if (args.length > 0) {
                        message = String.format(message, args);
                    }
                    switch (this.level) {
                        case 0:
                            throw new AssertionError("Missing override for log method.");
                        default:
                            Log.i(tagName, message);
                            break;
                    }
                }
                break;
        }
    }
}
