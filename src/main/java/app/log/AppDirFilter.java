/*
 * Filters directory entries for one app key. A name passes only if it starts with the decimal
 * hashCode of the key, if it matches AssetNameMatcher (for a directory, one of its direct children
 * must match), and if it holds no empty data file. As a FilenameFilter it can be passed to
 * File.list or File.listFiles. accept rebuilds each name against the given directory and probes
 * the disk, so its answer reflects the files as they are at the moment of the call.
 */
package app.log;

import app.assets.AssetNameMatcher;
import app.context.AppContextHolder;
import app.storage.CursorHandler;

import java.io.File;
import java.io.FilenameFilter;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AppDirFilter implements FilenameFilter {
    public final CursorHandler owner;
    public final String appKey;

    public AppDirFilter(CursorHandler cursorHandler, String appKey) {
        this.owner = cursorHandler;
        this.appKey = appKey;
    }

    @Override
    public final boolean accept(File dir, String filename) {
        boolean valid = true;
        Intrinsics.checkNotNullParameter(this.owner, "this$0");
        String key = this.appKey;
        Intrinsics.checkNotNullParameter(key, "$appKey");
        Intrinsics.checkNotNullExpressionValue(filename, "filename");
        boolean result = false;
        try {
            // The prefix is String.valueOf(key.hashCode()), which may be negative: for a key
            // hashing to -42 the name must start with "-42", and "-421x" also passes. The false
            // argument means ignoreCase is off.
            if (StringsKt.startsWith(filename, String.valueOf(key.hashCode()), false)) {
                File candidate = new File(dir, filename);
                String[] names = AppContextHolder.names;
                boolean hasMatch = false;
                // For a directory only its direct children are tested, not deeper levels.
                // listFiles returns null on an I/O error, which leaves hasMatch false and rejects
                // the entry.
                if (candidate.isDirectory()) {
                    File[] children = candidate.listFiles();
                    if (children != null) {
                        for (int i = 0; i < children.length; i++) {
                            if (AssetNameMatcher.matches(children[i].getName())) {
                                hasMatch = true;
                                break;
                            }
                        }
                    }
                } else {
                    hasMatch = AssetNameMatcher.matches(candidate.getName());
                }
                if (hasMatch) {
                    File entry = new File(dir, filename);
                    // an empty data file makes the entry invalid
                    boolean hasEmptyData = false;
                    // Inside a directory only children whose name contains "data" are
                    // length-checked, so a directory with no such child counts as non-empty. A
                    // plain file is judged by its own length.
                    if (entry.isDirectory()) {
                        File[] entryFiles = entry.listFiles();
                        if (entryFiles != null) {
                            for (File child : entryFiles) {
                                if (child.getName().contains("data") && child.length() == 0) {
                                    hasEmptyData = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        hasEmptyData = entry.length() == 0;
                    }
                    if (hasEmptyData) {
                        valid = false;
                    }
                } else {
                    valid = false;
                }
            } else {
                valid = false;
            }
            Loggers.withTag("val72").getClass();
            result = valid;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
