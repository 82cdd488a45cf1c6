package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/** The brands seen in a feature room's brand menu, with the selected SKU or SKU set. */
public final class FeatureRoomImpressionEvent {
    private FeatureRoomImpressionEvent() {
    }

    public static class Builder extends VendorImpressionEvent.Builder {
        public Builder(YMKFeatures.EventFeature feature) {
            super("YMK_Impression_FeatureRoom_Vendor", feature);
        }

        @Override
        public Builder setVendors(Map<String, Integer> counts, Map<String, String> customers) {
            super.setVendors(counts, customers);
            return this;
        }
    }
}
