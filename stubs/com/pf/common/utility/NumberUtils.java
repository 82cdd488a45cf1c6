package com.pf.common.utility;

/** Stands in for the maker's number parsing: lenient parsing with a fallback. */
public final class NumberUtils {
    private NumberUtils() {
    }

    /** The number in the text, or 0 when there is none. */
    public static long toLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int toIntOrDefault(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int parseIntOrDefault(String s, int def) { return toIntOrDefault(s, def); }
    public static int toInt(String s) { return toIntOrDefault(s, 0); }
    public static int parseInt(String s) { return toIntOrDefault(s, 0); }
}
