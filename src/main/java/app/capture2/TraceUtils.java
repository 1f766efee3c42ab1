/*
 * Helpers for Android trace sections that shorten a section name before opening the section.
 */
package app.capture2;

import android.os.Trace;

public abstract class TraceUtils implements AutoCloseable {
    // Shortens section names longer than 124 characters
    public static String truncate(String str) {
        // Names of 124 characters or more keep their first 124 characters and gain "...". A
        // 130-character name becomes 127 characters, and a 124-character name becomes 127 as well.
        return str.length() >= 124 ? str.substring(0, 124) + "..." : str;
    }

    public static void beginSection(String section) {
        // The shortened name goes through a helper before it reaches Trace.beginSection.
        Trace.beginSection(android.support.v4.media.session.b_2.I(truncate(section)));
    }
}
