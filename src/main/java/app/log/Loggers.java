/*
 * Static logging registry. root is a level-0 TaggedLogger that forwards each message to every
 * logger in activeLoggers. withTag first stores a one-shot thread-local tag on each of those
 * loggers.
 */
package app.log;

import java.util.ArrayList;

public abstract class Loggers {
    public static final ArrayList loggers;
    public static volatile TaggedLogger[] activeLoggers;
    public static final TaggedLogger root;

    static {
        loggers = new ArrayList();
        activeLoggers = new TaggedLogger[0];
        root = new TaggedLogger(0);
    }

    public static TaggedLogger withTag(String name) {
        for (TaggedLogger logger : activeLoggers) {
            logger.tag.set(name);
        }
        return root;
    }

    /**
     * Calling this forces the static initialiser to create root and the empty logger array.
     */
    public static void init() {
        root.getClass();
    }
}
