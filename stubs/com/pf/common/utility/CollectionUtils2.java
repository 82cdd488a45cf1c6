package com.pf.common.utility;

import java.util.Collection;
import java.util.Map;

/** Stands in for the maker's collection checks: null or empty. */
public final class CollectionUtils2 {
    private CollectionUtils2() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isNullOrEmpty(Collection<?> c) {
        return isEmpty(c);
    }

    public static boolean isEmptyMap(Map<?, ?> m) {
        return isEmpty(m);
    }
}
