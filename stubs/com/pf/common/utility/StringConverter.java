package com.pf.common.utility;

/** Stands in for the maker's string converter: the value as text, "" for null. */
public final class StringConverter {
    private StringConverter() {
    }

    public static String convert(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
