package com.pf.common.check;

/** Stands in for the maker's common-library argument checks (null checks that throw). */
public final class Checks {
    private Checks() {
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    public static <T> T checkNotNull(T value, Object message) {
        if (value == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return value;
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
