package com.pf.common.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.pf.common.AppContext;

import java.util.Locale;

/**
 * Stands in for the maker's locale helpers: the app's current locale, and applying a chosen
 * language to a context's resources.
 */
public final class LocaleUtils {
    private LocaleUtils() {
    }

    /** The locale of the app's resources. */
    public static Locale getLocale() {
        return AppContext.get().getResources().getConfiguration().getLocales().get(0);
    }

    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    /** The current locale as a language tag, such as en-US. */
    public static String currentLocale() {
        return getLocale().toLanguageTag();
    }

    /** A locale from a tag such as "zh-TW" or "zh_TW". */
    public static Locale toLocale(String tag) {
        return TextUtils.isEmpty(tag) ? Locale.getDefault() : Locale.forLanguageTag(tag.replace('_', '-'));
    }

    /**
     * Applies the language (a tag; empty means the system's) to the context's resources, and also
     * to the application's when asked.
     */
    @SuppressWarnings("deprecation")
    public static void applyLocale(Context context, String language, boolean alsoApplication) {
        Locale locale = TextUtils.isEmpty(language) ? Resources.getSystem().getConfiguration().getLocales().get(0) : toLocale(language);
        apply(context.getResources(), locale);
        if (alsoApplication) {
            apply(context.getApplicationContext().getResources(), locale);
        }
    }

    public static void setLocale(Context context, String language, boolean alsoApplication) {
        applyLocale(context, language, alsoApplication);
    }

    /** Applies the locale as applyLocale does; a locale without a language (a brand that names none) means the system's. */
    public static void setLocale(Context context, Locale locale, boolean alsoApplication) {
        applyLocale(context, locale.toString(), alsoApplication);
    }

    @SuppressWarnings("deprecation")
    private static void apply(Resources res, Locale locale) {
        Configuration c = new Configuration(res.getConfiguration());
        c.setLocale(locale);
        res.updateConfiguration(c, res.getDisplayMetrics());
    }
}
