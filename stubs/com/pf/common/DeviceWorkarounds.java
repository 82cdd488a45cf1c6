package com.pf.common;

import android.os.Build;

/**
 * Stands in for the maker's device workarounds. The Samsung S3 mini (GT-I8190) fix turns off the
 * platform's keep-alive for HTTP connections, which that device's stack mishandles.
 */
public final class DeviceWorkarounds {
    private DeviceWorkarounds() {
    }

    public static void applySamsungS3miniFix() {
        if ("samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null && Build.MODEL.startsWith("GT-I8190")) {
            System.setProperty("http.keepAlive", "false");
        }
    }
}
