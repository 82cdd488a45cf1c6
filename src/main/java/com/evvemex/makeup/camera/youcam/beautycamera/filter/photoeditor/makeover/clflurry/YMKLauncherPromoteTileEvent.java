package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner.BannerPrototype;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Show and click of a promotion tile on the home page, per ad campaign; it also remembers, per
 * campaign, whether the tile is in view and which banner place was last reported.
 */
public class YMKLauncherPromoteTileEvent extends CLFlurryEvent {
    private static final Map<String, Boolean> shown = new HashMap<>();
    private static final Map<String, Integer> lastPosition = new HashMap<>();

    public YMKLauncherPromoteTileEvent(Builder builder) {
        super("YMK_Launcher_Promote_Tile", "1");
        Map<String, String> params = createParamsForOperation(builder.operation.name().toLowerCase(Locale.US));
        if (builder.banner != null) {
            params.put("title", builder.banner.title);
            params.put("link", builder.banner.link);
            params.put("position", String.valueOf(builder.banner.position));
        }
        attachParams(params);
    }

    public static synchronized boolean isShown(String campaign) {
        Boolean b = shown.get(campaign);
        return b != null && b;
    }

    public static synchronized void setShown(String campaign, boolean isShown) {
        shown.put(campaign, isShown);
    }

    /** The banner place last reported for the campaign, or -1. */
    public static synchronized int getLastPosition(String campaign) {
        Integer p = lastPosition.get(campaign);
        return p == null ? -1 : p;
    }

    public static synchronized void setLastPosition(String campaign, int position) {
        lastPosition.put(campaign, position);
    }

    public enum Operation {
        SHOW, CLICK
    }

    public static final class Builder {
        final Operation operation;
        BannerPrototype.ResolvedBanner banner;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setBanner(BannerPrototype.ResolvedBanner banner) {
            this.banner = banner;
            return this;
        }
    }
}
