package com.pf.common.utility;

import android.os.Build;

/**
 * Stands in for the maker's environment info: a key naming the device, system build and app
 * version, which changes when any of them does.
 */
public final class EnvironmentInfo {
    private EnvironmentInfo() {
    }

    public static String getEnvironmentKey() {
        String appVersion = "";
        try {
            android.content.Context c = com.pf.common.AppContext.get();
            appVersion = String.valueOf(c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode());
        } catch (Exception ignored) {
            // no package info: the key then names the device and system only
        }
        return Build.MANUFACTURER + '|' + Build.MODEL + '|' + Build.FINGERPRINT + '|' + appVersion;
    }
}
