/*
 * Filters file names in one of two modes fixed at construction: the no-argument form accepts names
 * the asset matcher recognizes or that start with "data" or "icon", and the storage form accepts
 * names ending in ".usid".
 */
package app.log;

import assets.AssetNameMatcher;
import checks.NullChecks;
import storage.UsidStorage;
import text.StringReplacer;

import java.io.File;
import java.io.FilenameFilter;

public final class AssetNameFilter implements FilenameFilter {
    // 0 accepts asset files, any other value accepts ".usid" files
    public final int mode;

    public AssetNameFilter() {
        this.mode = 0;
    }

    public AssetNameFilter(UsidStorage storage) {
        this.mode = 1;
    }

    @Override
    public final boolean accept(File dir, String name) {
        switch (this.mode) {
            case 0:
                return AssetNameMatcher.matches(name) || name.startsWith("data") || name.startsWith("icon");
            default:
                // A null name fails the parameter check before the suffix test runs.
                NullChecks.checkParameterNotNull(name, "filename");
                return StringReplacer.endsWith(name, ".usid", false);
        }
    }
}
