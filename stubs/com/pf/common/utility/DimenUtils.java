package com.pf.common.utility;

import com.pf.common.AppContext;

/** Stands in for the maker's dimension helper: a dimension of the app in pixels. */
public final class DimenUtils {
    private DimenUtils() {
    }

    public static float getDimension(int resId) {
        return AppContext.get().getResources().getDimension(resId);
    }
}
