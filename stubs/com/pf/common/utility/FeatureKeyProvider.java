package com.pf.common.utility;

import java.util.Locale;

/**
 * Stands in for the maker's feature-key provider: the key under which language-dependent content
 * (SKUs) is fetched and stored, made from the current locale (such as "en_US").
 */
public final class FeatureKeyProvider {
    private FeatureKeyProvider() {
    }

    public static String getLanguage() {
        Locale l = LocaleUtils.getLocale();
        return l.getCountry().isEmpty() ? l.getLanguage() : l.getLanguage() + '_' + l.getCountry();
    }

    public static String getLanguageTag() {
        return LocaleUtils.getLocale().toLanguageTag();
    }

    public static String getKey() { return getLanguage(); }
    public static String getFeatureKey() { return getLanguage(); }
    public static String getDefaultKey() { return getLanguage(); }
}
