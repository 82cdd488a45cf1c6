package com.pf.common.check;

/** Stands in for the maker's null check with a message. */
public final class NullCheck {
    private NullCheck() {
    }

    public static <T> T requireNonNull(T value, String message) {
        return Checks.checkNotNull(value, message);
    }
}
