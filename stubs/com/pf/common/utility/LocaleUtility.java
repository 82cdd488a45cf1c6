package com.pf.common.utility;

import java.util.Locale;

/** Stands in for the maker's locale utility: the app's current locale. */
public final class LocaleUtility {
    private LocaleUtility() {
    }

    public static Locale getLocale() {
        return LocaleUtils.getLocale();
    }
}
