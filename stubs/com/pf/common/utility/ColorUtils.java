package com.pf.common.utility;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.pf.common.AppContext;

/** Stands in for the maker's resource helpers: strings, colors, dimensions and drawables of the app. */
public final class ColorUtils {
    private ColorUtils() {
    }

    public static String getString(int resId) {
        return AppContext.get().getString(resId);
    }

    public static String getString(int resId, Object... args) {
        return AppContext.get().getString(resId, args);
    }

    public static CharSequence getText(int resId) {
        return AppContext.get().getText(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(AppContext.get(), resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(AppContext.get(), resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return AppContext.get().getResources().getDimensionPixelSize(resId);
    }

    public static int getDimension(int resId) { return getDimensionPixelSize(resId); }
    public static int getDimensionPx(int resId) { return getDimensionPixelSize(resId); }
    public static int dimenToPx(int resId) { return getDimensionPixelSize(resId); }
    public static int toPixels(int resId) { return getDimensionPixelSize(resId); }

    /** The sum of the dimensions, in pixels. */
    public static float sumDimensions(int... resIds) {
        float sum = 0;
        for (int id : resIds) {
            sum += AppContext.get().getResources().getDimension(id);
        }
        return sum;
    }

    /** Density-independent pixels to pixels on this screen. */
    public static float dpToPx(float dp) {
        return dp * AppContext.get().getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth() {
        return AppContext.get().getResources().getDisplayMetrics().widthPixels;
    }
}
