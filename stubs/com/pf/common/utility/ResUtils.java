package com.pf.common.utility;

import com.pf.common.AppContext;

/** Stands in for the maker's resource helpers: strings and pixel dimensions of the app. */
public final class ResUtils {
    private ResUtils() {
    }

    public static String getString(int resId) {
        return AppContext.get().getString(resId);
    }

    public static int getDimension(int resId) {
        return AppContext.get().getResources().getDimensionPixelSize(resId);
    }
}
