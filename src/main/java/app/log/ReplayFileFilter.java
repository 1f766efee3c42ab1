/*
 * Filters file names for one of two owners, chosen by the integer given at construction.
 */
package app.log;

import io.sentry.android.replay.ReplayCache;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import K9.i_2;
import L7.b_2;
import T9.o_2;

public final class ReplayFileFilter implements FilenameFilter {
    public final int kind;
    public final Object owner;

    /**
     * The owner must be a b_2 when kind is 0 and a ReplayCache otherwise, or the cast in accept
     * throws ClassCastException.
     */
    public ReplayFileFilter(Object obj, int i) {
        this.kind = i;
        this.owner = obj;
    }

    // Kind 0 accepts ".usid" files; any other kind defers to the replay cache.
    @Override
    public final boolean accept(File file, String name) {
        switch (this.kind) {
            case 0:
                i_2.e((b_2) this.owner, "this$0");
                i_2.e(name, "name");
                // Locale.ROOT keeps the lowering independent of the device locale, so a name such
                // as "A.USID" is matched in the same way everywhere.
                String lowerCase = name.toLowerCase(Locale.ROOT);
                i_2.d(lowerCase, "this as java.lang.String).toLowerCase(Locale.ROOT)");
                return o_2.D(lowerCase, ".usid", false);
            default:
                return ReplayCache.Companion.a((ReplayCache) this.owner, file, name);
        }
    }
}
