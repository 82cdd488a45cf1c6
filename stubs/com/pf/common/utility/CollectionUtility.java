package com.pf.common.utility;

import java.util.Collection;

/** Stands in for the maker's collection check: null or empty. */
public final class CollectionUtility {
    private CollectionUtility() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
