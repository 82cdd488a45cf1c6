package com.pf.common.guard;

/** Stands in for the maker's guard: a null check that throws NullPointerException. */
public final class Guard {
    private Guard() {
    }

    public static <T> T notNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
