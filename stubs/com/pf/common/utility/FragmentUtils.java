package com.pf.common.utility;

/** Stands in for the maker's fragment helpers: a hang-up filter that passes while the fragment is alive. */
public final class FragmentUtils {
    private FragmentUtils() {
    }

    public static ActivityChecker.HangUpFilter wrap(Object fragment) {
        return ActivityChecker.of(fragment);
    }
}
