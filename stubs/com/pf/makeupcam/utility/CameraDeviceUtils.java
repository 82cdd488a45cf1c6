package com.pf.makeupcam.utility;

import android.os.Build;

import java.util.Collections;
import java.util.Set;

/**
 * Stands in for the maker's makeup camera library: whether this device may use the live camera.
 * The maker's list of devices with broken cameras is not at hand, so the list is empty.
 */
public final class CameraDeviceUtils {
    public static boolean enabled = true;

    private static final Set<String> BLACKLIST = Collections.emptySet();

    private CameraDeviceUtils() {
    }

    public static boolean isBlacklisted() {
        return BLACKLIST.contains(Build.MANUFACTURER + " " + Build.MODEL);
    }

    /** Devices before Android 5 (no Camera2, slow GPUs). */
    public static boolean isOldDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }
}
