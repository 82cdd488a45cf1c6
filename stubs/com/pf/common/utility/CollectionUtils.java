package com.pf.common.utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Stands in for the maker's collection helpers: emptiness and concatenation. */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    /** A new list of the collections' items, in order. */
    @SafeVarargs
    public static <T> List<T> concat(Collection<? extends T>... parts) {
        List<T> list = new ArrayList<>();
        for (Collection<? extends T> p : parts) {
            list.addAll(p);
        }
        return list;
    }
}
