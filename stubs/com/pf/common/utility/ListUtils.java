package com.pf.common.utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/** Stands in for the maker's list helpers: emptiness and merging without duplicates. */
public final class ListUtils {
    private ListUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /** The items of both collections, first ones first, each once. */
    public static <T> List<T> merge(Collection<? extends T> a, Collection<? extends T> b) {
        LinkedHashSet<T> set = new LinkedHashSet<>();
        if (a != null) {
            set.addAll(a);
        }
        if (b != null) {
            set.addAll(b);
        }
        return new ArrayList<>(set);
    }
}
