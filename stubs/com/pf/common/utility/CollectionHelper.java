package com.pf.common.utility;

import java.util.Collection;

/** Stands in for the maker's collection check: null or empty. */
public final class CollectionHelper {
    private CollectionHelper() {
    }

    public static boolean isNullOrEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
