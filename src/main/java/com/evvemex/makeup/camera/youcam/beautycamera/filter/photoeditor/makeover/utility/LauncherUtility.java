package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.app.Activity;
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

    /** What a launcher promote tile opens. */
    public interface TileAction {
        TileAction NONE = activity -> { };

        void open(Activity activity);
    }

    /** A promote tile's click handler; binding the tile gives it the tile's action. */
    public abstract static class TileListener implements View.OnClickListener {
        private TileAction action = TileAction.NONE;

        public TileAction getAction() {
            return action;
        }
    }

    /** The two promote tile slots: this build has no promotion source, so both promote nothing. */
    public static final TileAction PROMOTE_TILE_1_ACTION = TileAction.NONE;
    public static final TileAction PROMOTE_TILE_2_ACTION = TileAction.NONE;

    /** Binds a promote tile to its action; a tile that promotes nothing is hidden. */
    public static void bindPromoteTile(Activity activity, View tile, TileListener listener, TileAction action) {
        listener.action = action;
        tile.setOnClickListener(listener);
        tile.setVisibility(action == TileAction.NONE ? View.GONE : View.VISIBLE);
    }
}
