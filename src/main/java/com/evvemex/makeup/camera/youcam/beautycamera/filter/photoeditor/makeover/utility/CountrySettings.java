package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.AppContext;
import com.pf.common.utility.UrlParser;
import com.torletro.beautycircle.model.Country;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's country setting: the region the user picked (or the device's on first run), which the
 * server requests, banners and analytics carry.
 */
public final class CountrySettings {
    private static final String KEY_COUNTRY = "country";

    private CountrySettings() {
    }

    private static SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences("country_settings", Context.MODE_PRIVATE);
    }

    private static String deviceCountry() {
        return Locale.getDefault().getCountry();
    }

    /** The chosen country's ISO code, or the device's until one is chosen. */
    public static String getCountryCode() {
        return prefs().getString(KEY_COUNTRY, deviceCountry());
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static void setCountry(String countryCode) {
        prefs().edit().putString(KEY_COUNTRY, countryCode).apply();
    }

    public static void setCountry(Country country) {
        setCountry(country.getCode());
    }

    /** Adds the country code to a request under the given parameter name. */
    public static void appendCountry(UrlParser parser, String name) {
        parser.addParameter(name, getCountryCode());
    }

    public static String getCountryDisplayName() {
        return new Locale("", getCountryCode()).getDisplayCountry();
    }

    /** Splits a locale such as "zh_TW" or "en-US" into language and region, or null if it has not both. */
    public static String[] splitLocale(String locale) {
        String[] parts = locale.split("[_-]");
        return parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty() ? parts : null;
    }

    /** Every ISO country, named in the current language. */
    public static ListenableFuture<List<Country>> getCountryListFuture() {
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Country(new Locale("", code), Locale.getDefault()));
        }
        return Futures.immediateFuture(countries);
    }

    public static void setDefaultCountryForNewUser() {
        if (!prefs().contains(KEY_COUNTRY)) {
            setCountry(deviceCountry());
        }
    }

    /** A stored country that is no ISO country any more falls back to the device's. */
    public static void onAppUpgrade() {
        String code = prefs().getString(KEY_COUNTRY, null);
        if (!TextUtils.isEmpty(code) && !Arrays.asList(Locale.getISOCountries()).contains(code.toUpperCase(Locale.US))) {
            setCountry(deviceCountry());
        }
    }
}
