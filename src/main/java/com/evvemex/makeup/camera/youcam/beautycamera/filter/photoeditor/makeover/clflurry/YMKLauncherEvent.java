package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Map;

/**
 * The home page's event: which tile was clicked or whether the page was shown, with the page's
 * scroll state, the furthest post seen and the tiles in view.
 */
public class YMKLauncherEvent extends CLFlurryEvent {
    public static boolean hasScrolled;
    public static boolean isFirstTime;
    private static boolean newBadgeClicked;
    private static int maxPostPosition;

    YMKLauncherEvent(Builder builder) {
        super("YMK_Launcher", "3");
        Map<String, String> params = createParamsForOperation(builder.operation.name);
        params.put("tile", builder.tileType.name);
        params.put("first_time", yesNo(isFirstTime));
        params.put("back_from_feature", yesNo(builder.backFromFeature));
        params.put("new_badge", yesNo(newBadgeClicked));
        if (builder.visibleTiles >= 0) {
            params.put("visible_tiles", String.valueOf(builder.visibleTiles));
        }
        if (builder.withScrollInfo) {
            params.put("scroll", yesNo(hasScrolled));
            params.put("post_position", String.valueOf(maxPostPosition));
        }
        attachParams(params);
    }

    /** Starts a new page view: clears the scroll, post and badge records. */
    public static void resetSession() {
        hasScrolled = false;
        newBadgeClicked = false;
        maxPostPosition = 0;
    }

    public static void setScrolled(boolean scrolled) {
        hasScrolled = scrolled;
    }

    public static void setNewBadgeClicked(boolean clicked) {
        newBadgeClicked = clicked;
    }

    /** Keeps the furthest 1-based post position seen; header rows (0 or less) don't count. */
    public static void recordPostPosition(int position) {
        if (position > maxPostPosition) {
            maxPostPosition = position;
        }
    }

    public enum TileType {
        NONE("none"), LAUNCHER("launcher"), BACK("back"), CAM("cam"), VTO("vto"), NATURAL("natural"),
        LOOKS("looks"), SKINCARE("skincare"), BRAND_WALL("brand_wall"), ONE_TO_ONE("one_to_one"),
        BEAUTY_ADVISER("beauty_adviser"), SETTING("setting");

        final String name;

        TileType(String name) {
            this.name = name;
        }
    }

    public enum Operation {
        NONE("none"), SHOW("show"), CLICK("click");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class Builder {
        final TileType tileType;
        final Operation operation;
        boolean backFromFeature;
        boolean withScrollInfo;
        int visibleTiles = -1;

        public Builder(TileType tileType, Operation operation) {
            this.tileType = tileType;
            this.operation = operation;
        }

        /** The page is shown again on the way back from a feature. */
        public Builder backFromFeature() {
            backFromFeature = true;
            return this;
        }

        public Builder visibleTiles(int count) {
            visibleTiles = count;
            return this;
        }

        public Builder withScrollInfo() {
            withScrollInfo = true;
            return this;
        }

        public void send() {
            new YMKLauncherEvent(this).send();
        }
    }
}
