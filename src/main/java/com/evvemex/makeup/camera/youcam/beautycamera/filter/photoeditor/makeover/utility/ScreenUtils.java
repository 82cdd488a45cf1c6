package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/** The screen's size and shape, to pick image sizes and banner formats. */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static int getWidthInPixel() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /** True when the screen is nearer 16:9 (or longer) than 4:3. */
    public static boolean isAspectRatio16to9() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        float shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        return shortSide > 0 && longSide / shortSide > (16f / 9f + 4f / 3f) / 2f;
    }
}
