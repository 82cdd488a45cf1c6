package com.pf.common.utility;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/** Stands in for the maker's reference helpers: an empty reference (get() gives null). */
public final class References {
    private References() {
    }

    public static <T> Reference<T> empty() {
        return new WeakReference<>(null);
    }
}
