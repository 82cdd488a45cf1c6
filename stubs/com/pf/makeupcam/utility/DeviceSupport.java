package com.pf.makeupcam.utility;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;

/** Stands in for the maker's makeup camera library: whether this device can run the live makeup camera. */
public final class DeviceSupport {
    private DeviceSupport() {
    }

    /** A camera and OpenGL ES 2.0 or later are needed. */
    public static boolean isSupported() {
        Context c = ActivityThread.currentApplication();
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                && am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }
}
