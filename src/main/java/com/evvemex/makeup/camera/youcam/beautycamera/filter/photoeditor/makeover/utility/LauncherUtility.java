package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.pf.common.AppContext;
import com.torletro.beautycircle.model.network.BrandWallInfo;

/**
 * The launcher's small stores: the brand wall's link and whether its tile shows (from the last
 * server answer), and the one-time "new" badges of tiles, kept until the tile is opened.
 */
public final class LauncherUtility {
    private static final String PREFS = "launcher_utility";
    private static final String KEY_BRAND_WALL_URL = "BRAND_WALL_URL";
    private static final String BADGE_SEEN = "BADGE_SEEN_";

    private LauncherUtility() {
    }

    /** The click handler of a launcher tile. */
    public abstract static class TileListener implements View.OnClickListener {
    }

    private static SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The brand wall page the tile opens, or null for the default one. */
    public static String getBrandWallUrl() {
        return prefs().getString(KEY_BRAND_WALL_URL, null);
    }

    /** Whether the server turns the brand wall tile on; keeps its link for the tile. */
    public static boolean isBrandWallVisible(BrandWallInfo info) {
        boolean visible = info != null && info.enabled;
        prefs().edit().putString(KEY_BRAND_WALL_URL, visible ? info.url : null).apply();
        return visible;
    }

    public static boolean isNewBadgeVisible(String key) {
        return !prefs().getBoolean(BADGE_SEEN + key, false);
    }

    public static void dismissNewBadge(String key) {
        prefs().edit().putBoolean(BADGE_SEEN + key, true).apply();
    }
}
