package com.pf.common.checks;

/** Stands in for the maker's null checks: throw NullPointerException on null. */
public final class NullChecks {
    private NullChecks() {
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
