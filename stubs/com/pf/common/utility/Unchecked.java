package com.pf.common.utility;

/** Stands in for the maker's unchecked wrapper: an exception to throw without declaring it. */
public final class Unchecked {
    private Unchecked() {
    }

    public static RuntimeException of(Throwable t) {
        return ExceptionUtils.propagate(t);
    }
}
