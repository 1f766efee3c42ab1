/*
 * Accepts files whose name AssetNameMatcher.matches approves; the directory argument is not
 * consulted.
 */
package app.log;

import assets.AssetNameMatcher;
import java.io.File;
import java.io.FilenameFilter;

public final class ExtensionFilenameFilter implements FilenameFilter {

    public final int mode;

    public ExtensionFilenameFilter(int i) {
        this.mode = i;
    }

    @Override
    public final boolean accept(File dir, String filename) {
        // The 0 case and the default make the same check, so the value of mode does not change the
        // result.
        switch (this.mode) {
            case 0:
                return AssetNameMatcher.matches(filename);
            default:
                return AssetNameMatcher.matches(filename);
        }
    }
}
