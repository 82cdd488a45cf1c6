package com.perfectcorp.utility;

import java.io.File;

/** Stands in for the maker's utility library: joins path parts with one separator. */
public final class PathUtils {
    private PathUtils() {
    }

    public static String join(String parent, String child) {
        return new File(parent, child).getPath();
    }
}
