package com.pf.common.utility;

import android.text.TextUtils;

/** Stands in for the maker's string helpers (emptiness and equality). */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) { return TextUtils.isEmpty(s); }
    public static boolean isNullOrEmpty(CharSequence s) { return TextUtils.isEmpty(s); }
    public static boolean isEqual(CharSequence a, CharSequence b) { return TextUtils.equals(a, b); }
    public static boolean isDifferent(CharSequence a, CharSequence b) { return !TextUtils.equals(a, b); }
}
