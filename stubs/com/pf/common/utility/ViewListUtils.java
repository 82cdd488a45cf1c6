package com.pf.common.utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stands in for the maker's list helpers: concatenation, appending and read-only views. */
public final class ViewListUtils {
    private ViewListUtils() {
    }

    @SafeVarargs
    public static <T> List<T> concat(Iterable<? extends T>... parts) {
        List<T> list = new ArrayList<>();
        for (Iterable<? extends T> part : parts) {
            if (part != null) {
                for (T t : part) {
                    list.add(t);
                }
            }
        }
        return list;
    }

    /** A new list of the items followed by the item. */
    public static <T> List<T> append(List<? extends T> list, T item) {
        List<T> copy = new ArrayList<>(list);
        copy.add(item);
        return copy;
    }

    public static <T> List<T> unmodifiable(List<? extends T> list) {
        return Collections.unmodifiableList(list);
    }
}
