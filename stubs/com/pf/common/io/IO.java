package com.pf.common.io;

import java.io.Closeable;
import java.io.File;

/** Stands in for the maker's IO helpers: quiet closing and path joining. */
public final class IO {
    private IO() {
    }

    /** Closes, ignoring a null argument and any failure. */
    public static void closeQuietly(AutoCloseable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
                // closing failed; nothing to do
            }
        }
    }

    public static void close(AutoCloseable c) {
        closeQuietly(c);
    }

    /** The path with a trailing separator. */
    public static String appendSeparator(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
