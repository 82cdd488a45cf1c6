package com.pf.common.check;

import com.google.common.base.Preconditions;

/** Stands in for the maker's common-library argument checks (null checks that throw). */
public final class Checks {
    private Checks() {
    }

    public static <T> T checkNotNull(T value) {
        return Preconditions.checkNotNull(value);
    }

    public static <T> T checkNotNull(T value, Object message) {
        return Preconditions.checkNotNull(value, message);
    }

    public static <T> T notNull(T value) {
        return checkNotNull(value);
    }

    public static <T> T notNull(T value, Object message) {
        return checkNotNull(value, message);
    }

    public static <T> T checkPermission(T value) {
        return checkNotNull(value);
    }
}
