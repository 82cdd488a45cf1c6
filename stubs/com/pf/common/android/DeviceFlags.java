package com.pf.common.android;

import com.pf.common.AppContext;

/** Stands in for the maker's device flags: whether this is a debug build for developers. */
public final class DeviceFlags {
    private DeviceFlags() {
    }

    public static boolean isDeveloperBuild() {
        return AppContext.isDebug();
    }
}
