package com.pf.common.utility;

/** Stands in for the maker's number parsing: the number in the text, or 0. */
public final class Numbers {
    private Numbers() {
    }

    public static long parseLong(String s) {
        return NumberUtils.toLong(s);
    }
}
