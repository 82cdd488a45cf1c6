package com.pf.common.guard;

import com.google.common.base.Preconditions;

/** Stands in for the maker's guard: a null check that throws NullPointerException. */
public final class Guard {
    private Guard() {
    }

    public static <T> T notNull(T value) {
        return Preconditions.checkNotNull(value);
    }
}
