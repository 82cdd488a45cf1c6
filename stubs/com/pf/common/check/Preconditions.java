package com.pf.common.check;

/** Stands in for the maker's common-library preconditions: null checks that throw. */
public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T value) {
        return Checks.checkNotNull(value);
    }

    public static <T> T checkNotNull(T value, Object message) {
        return Checks.checkNotNull(value, message);
    }
}
