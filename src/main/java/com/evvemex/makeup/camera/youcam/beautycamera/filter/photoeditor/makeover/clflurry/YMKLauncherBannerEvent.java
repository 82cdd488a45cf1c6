/*
 * Builds the YMK_Launcher_Banner event from a Builder that carries an operation, banner and ad
 * ids, a status and an optional banner record; Builder.send constructs the event and sends it.
 * Fields left unset go into the params as null. Type, position and count are added only when a
 * banner record was given. A static flag, kept apart from the events, records whether the banner
 * pager is in view for callers that ask.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;

import java.util.Locale;
import java.util.Map;

/**
 * Show, click and slip of the home page's banner pager, with the banner's id, type, place and
 * live status.
 */
public class YMKLauncherBannerEvent extends CLFlurryEvent {
    private static boolean pagerShown;

    YMKLauncherBannerEvent(Builder builder) {
        super("YMK_Launcher_Banner", "2");
        Map<String, String> params = createParamsForOperation(builder.operation.name().toLowerCase(Locale.US));
        params.put("banner_id", builder.bannerId);
        params.put("ad_id", builder.adId);
        // The status is lower-cased only when set, so VIDEO becomes "video" and a missing status
        // stays null.
        params.put("status", builder.status == null ? null : builder.status.name().toLowerCase(Locale.US));
        if (builder.banner != null) {
            params.put("type", String.valueOf(builder.banner.getType()));
            params.put("position", String.valueOf(builder.banner.getPosition()));
            params.put("count", String.valueOf(builder.banner.getCount()));
        }
        attachParams(params);
    }

    /** Whether the pager was in view when last checked. */
    public static boolean isPagerShown() {
        return pagerShown;
    }

    public static void setPagerShown(boolean shown) {
        pagerShown = shown;
    }

    public enum Operation {
        SHOW, CLICK, SLIP
    }

    public enum BannerStatus {
        NOT_LIVE, IMAGE, VIDEO
    }

    public static final class Builder {
        final Operation operation;
        String bannerId;
        String adId;
        BannerStatus status;
        LauncherBannerRequest.Banner banner;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setBannerId(String bannerId) {
            this.bannerId = bannerId;
            return this;
        }

        public Builder setAdId(String adId) {
            this.adId = adId;
            return this;
        }

        public Builder setStatus(BannerStatus status) {
            this.status = status;
            return this;
        }

        public Builder setBanner(LauncherBannerRequest.Banner banner) {
            this.banner = banner;
            // An id set earlier through setBannerId wins over the banner's own id, so the order of
            // calls matters when both are used; a null banner throws here.
            if (bannerId == null) {
                bannerId = banner.getBannerId();
            }
            return this;
        }

        public void send() {
            new YMKLauncherBannerEvent(this).send();
        }
    }
}
