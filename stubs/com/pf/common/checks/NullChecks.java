package com.pf.common.checks;

import com.google.common.base.Preconditions;

/** Stands in for the maker's null checks: throw NullPointerException on null. */
public final class NullChecks {
    private NullChecks() {
    }

    public static <T> T checkNotNull(T value) {
        return Preconditions.checkNotNull(value);
    }
}
