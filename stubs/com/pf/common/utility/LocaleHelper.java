package com.pf.common.utility;

import java.util.Locale;

/** Stands in for the maker's locale helper: the app's current locale. */
public final class LocaleHelper {
    private LocaleHelper() {
    }

    public static Locale getCurrentLocale() {
        return LocaleUtils.getLocale();
    }
}
