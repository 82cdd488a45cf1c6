/*
 * Builds the YMK_Launcher_Tile_Clicks event with tile_name set to the enum constant's name in its
 * original case, so NaturalMakeup is sent as "NaturalMakeup", not lower-cased.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Map;

/**
 * One click on a home page tile, by tile name.
 */
public class YMKLauncherTileClicksEvent extends CLFlurryEvent {
    public YMKLauncherTileClicksEvent(LauncherTileName tile) {
        super("YMK_Launcher_Tile_Clicks", "1");
        Map<String, String> params = createBaseParams();
        params.put("tile_name", tile.name());
        attachParams(params);
    }

    public enum LauncherTileName {
        LiveMakeup, Makeup, NaturalMakeup, Templates, Setting
    }
}
