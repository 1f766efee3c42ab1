/*
 * Describes a screen with a name, a user-tagged flag, a tag type and a tagger. The bitmask
 * constructor sets its defaults, equals and hashCode compare all four fields, and toString prints
 * the tag type by name.
 */
package app.log;

import A3.c_2;
import K9.i_2;
import x.y_2;

public final class ScreenInfo {
    /**
     * name is the only mutable field and feeds hashCode, so renaming an instance already stored in
     * a hash-based collection moves its hash.
     */
    public String name;
    public final boolean isUserTagged;
    public final int screenTagType;
    public final String tagger;

    public ScreenInfo() {
        // The mask 31 sets bits 1, 2, 4, 8 and 16, giving an empty name, isUserTagged false and an
        // empty tagger.
        this(31, null, null, false);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScreenInfo)) {
            return false;
        }
        ScreenInfo screenInfo = (ScreenInfo) other;
        if (!i_2.a(this.name, screenInfo.name) || this.isUserTagged != screenInfo.isUserTagged) {
            return false;
        }
        int i = this.screenTagType;
        int i2 = screenInfo.screenTagType;
        return i == i2 && i_2.a(this.tagger, screenInfo.tagger);
    }

    // The fixed isFragment=false value adds nothing, hence the 31 * 31 step before the tagger.
    @Override
    public final int hashCode() {
        int i = (this.name.hashCode() * 31 + (this.isUserTagged ? 1 : 0)) * 31;
        // For the default instance, the name and the flag both contribute 0, so the hash reduces
        // to y_2.j(1) * 961 plus the hash of the empty tagger.
        return this.tagger.hashCode() + (y_2.j(this.screenTagType) + i) * 961;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("Screen(name=").append(this.name).append(", isUserTagged=")
                .append(this.isUserTagged).append(", screenTagType=");
        int type = this.screenTagType;
        // Types 1 to 5 map to names, and any other value prints as "null"; the constructor always
        // stores 1, so instances print ACTIVITY_MANUAL.
        String typeName = type != 1
                ? type != 2 ? type != 3 ? type != 4 ? type != 5 ? "null" : "MANUAL" : "FRAGMENT_AUTO" : "FRAGMENT_MANUAL"
                : "ACTIVITY_AUTO" : "ACTIVITY_MANUAL";
        return c_2.e(builder.append(typeName).append(", isFragment=false, tagger="), this.tagger, ')');
    }

    public ScreenInfo(int i, String name, String tagger, boolean isUserTagged) {
        // Bit 1 of the mask forces the name to an empty string, bit 2 forces isUserTagged to false
        // and bit 16 forces the tagger to an empty string; otherwise the passed values are kept.
        name = (i & 1) != 0 ? "" : name;
        isUserTagged = (i & 2) != 0 ? false : isUserTagged;
        tagger = (i & 16) != 0 ? "" : tagger;
        i_2.e(name, "name");
        c_2.m(1, "screenTagType");
        i_2.e(tagger, "tagger");
        this.name = name;
        this.isUserTagged = isUserTagged;
        // screenTagType is set to 1 whatever mask or arguments are given.
        this.screenTagType = 1;
        this.tagger = tagger;
    }
}
