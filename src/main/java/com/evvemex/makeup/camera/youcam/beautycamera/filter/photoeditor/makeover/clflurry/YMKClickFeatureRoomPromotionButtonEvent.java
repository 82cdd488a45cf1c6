/*
 * Builds the promotion-button click event. A Builder holds a PromotionButtonInfo (SKU, item,
 * button type) plus the feature, link validity, panel origin, browser type and load status, and
 * build or send turns these into the event. The page comes from a static field that setPage
 * changes for every later event. getButtonInfo serializes the same info with Gson for the page the
 * button opens.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.google.gson.Gson;
import com.pf.ymk.model.YMKFeatures;

import java.util.Locale;
import java.util.Map;

/**
 * A click on a SKU's promotion button (purchase, free sample, more info, review): the SKU, the
 * button, the page, and how the opened browser fared.
 */
public class YMKClickFeatureRoomPromotionButtonEvent extends CLFlurryEvent {
    /**
     * Defaults to FEATURE_ROOM and is read in the constructor, so setPage must come before build
     * to count.
     */
    private static Page page = Page.FEATURE_ROOM;
    private final PromotionButtonInfo info;

    YMKClickFeatureRoomPromotionButtonEvent(Builder builder) {
        super("YMK_Click_FeatureRoom_Promotion_Button", "1");
        info = builder.info;
        Map<String, String> params = createBaseParams();
        params.put("sku_guid", info.skuGuid);
        params.put("item_guid", info.itemGuid);
        params.put("button", info.type);
        params.put("page", page.name().toLowerCase(Locale.US));
        // A null feature, browser type or status is stored as a null value rather than skipped.
        params.put("FeatureName", builder.feature == null ? null : builder.feature.getFeatureName());
        params.put("valid_link", yesNo(builder.validLink));
        // False unless the builder's fromSkuPanel was called; the builder has no way to set it
        // back.
        params.put("from_sku_panel", yesNo(builder.fromSkuPanel));
        params.put("browser", builder.browserType == null ? null : builder.browserType.name().toLowerCase(Locale.US));
        params.put("status", builder.status == null ? null : builder.status.name().toLowerCase(Locale.US));
        attachParams(params);
    }

    /** The button's SKU and kind as JSON, handed to the page the button opens. */
    public String getButtonInfo() {
        return info.toJson();
    }

    public static void setPage(Page from) {
        page = from;
    }

    public enum Page {
        FEATURE_ROOM, LIVE_CAM
    }

    public enum BrowserType {
        CHROMETAB
    }

    public enum BrowserStatus {
        LOADING, LOADED
    }

    /** Which button of which SKU item was clicked. */
    public static class PromotionButtonInfo {
        final String skuGuid;
        final String itemGuid;
        final String type;

        public PromotionButtonInfo(String skuGuid, String itemGuid, String type) {
            this.skuGuid = skuGuid;
            this.itemGuid = itemGuid;
            this.type = type;
        }

        /**
         * Returns the same instance, so it only serves chaining.
         */
        public PromotionButtonInfo build() {
            return this;
        }

        public String toJson() {
            // Gson writes the three fields by name, e.g.
            // {"skuGuid":"s","itemGuid":"i","type":"buy"}; Gson by default leaves out a null
            // field.
            return new Gson().toJson(this);
        }
    }

    public static class Builder {
        final PromotionButtonInfo info;
        YMKFeatures.EventFeature feature;
        boolean validLink;
        boolean fromSkuPanel;
        BrowserType browserType;
        BrowserStatus status;

        public Builder(String skuGuid, String itemGuid, String type) {
            info = new PromotionButtonInfo(skuGuid, itemGuid, type);
        }

        public Builder setFeature(YMKFeatures.EventFeature feature) {
            this.feature = feature;
            return this;
        }

        public Builder setValidLink(boolean valid) {
            validLink = valid;
            return this;
        }

        public Builder fromSkuPanel() {
            fromSkuPanel = true;
            return this;
        }

        public Builder setBrowserType(BrowserType type) {
            browserType = type;
            return this;
        }

        public Builder setStatus(BrowserStatus status) {
            this.status = status;
            return this;
        }

        /**
         * Returns the status set so far, or null if setStatus wasn't called.
         */
        public BrowserStatus getStatus() {
            return status;
        }

        public YMKClickFeatureRoomPromotionButtonEvent build() {
            return new YMKClickFeatureRoomPromotionButtonEvent(this);
        }

        /**
         * Each call builds a new event from the builder's current values, so the builder can send
         * again after setStatus changes.
         */
        public void send() {
            build().send();
        }
    }
}
