package com.pf.common.utility;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pf.common.AppContext;

/** Stands in for the maker's region check: the SIM's country, else the locale's, is China. */
public final class RegionUtils {
    private RegionUtils() {
    }

    public static boolean isChina() {
        TelephonyManager tm = (TelephonyManager) AppContext.get().getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getSimCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = LocaleUtils.getLocale().getCountry();
        }
        return "cn".equalsIgnoreCase(country);
    }
}
