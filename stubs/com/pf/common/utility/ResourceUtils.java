package com.pf.common.utility;

import com.pf.common.AppContext;

/** Stands in for the maker's resource helpers: dimensions of the app in pixels. */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    public static float getDimension(int resId) {
        return AppContext.get().getResources().getDimension(resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return AppContext.get().getResources().getDimensionPixelSize(resId);
    }
}
