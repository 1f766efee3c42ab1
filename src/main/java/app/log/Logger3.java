package app.log;

import java.util.ArrayList;

public abstract class Logger3 {
    public static final ArrayList loggers;
    public static volatile Logger2[] activeLoggers;
    public static final Logger2 root;

    static {
        Logger2[] logger2Arr = new Logger2[0];
        loggers = new ArrayList();
        // Starts empty, so root drops every message until loggers are added.
        activeLoggers = logger2Arr;
        root = new Logger2(0);
    }

    /**
     * Tags the next message on this thread for every active logger, then returns root.
     */
    public static Logger2 withTag(String name) {
        Logger2[] loggerArr = activeLoggers;
        for (Logger2 logger : loggerArr) {
            logger.tag.set(name);
        }
        return root;
    }

    public static void init() {
        root.getClass();
    }
}
