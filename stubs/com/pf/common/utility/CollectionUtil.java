package com.pf.common.utility;

import java.util.Collection;

/** Stands in for the maker's collection check: null or empty. */
public final class CollectionUtil {
    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
