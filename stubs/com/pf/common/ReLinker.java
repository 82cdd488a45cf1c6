package com.pf.common;

import com.pf.common.utility.Log;

/**
 * Stands in for the maker's native-library loader: loads a library through System.loadLibrary;
 * a library that is not packaged is logged and skipped.
 */
public final class ReLinker {
    private ReLinker() {
    }

    public static boolean loadLibrary(String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.w("ReLinker", "native library not loaded: " + name, e);
            return false;
        }
    }
}
