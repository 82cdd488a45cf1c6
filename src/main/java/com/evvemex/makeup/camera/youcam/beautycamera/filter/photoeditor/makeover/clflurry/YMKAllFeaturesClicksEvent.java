/*
 * Holds the menu enums and FeatureClickEvent; the outer class can't be instantiated. Each
 * FeatureClickEvent constructor turns its argument into one key and value, so an event carries
 * exactly one of "MainFeature", "PromotionFeature" or "FeatureName".
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/** Clicks on the photo editor's feature menus: a main group, a promoted feature or one feature. */
public final class YMKAllFeaturesClicksEvent {
    private YMKAllFeaturesClicksEvent() {
    }

    public enum MainFeature {
        FACE, EYE, MOUSE, CHANGE_HAIR, ACCESSORIES
    }

    public enum PromotionFeature {
        NAILS, FUN_CAM, COVER_GIRL
    }

    public static class FeatureClickEvent extends CLFlurryEvent {
        public FeatureClickEvent(MainFeature feature) {
            // Enum names are sent unchanged, so FACE goes as "FACE".
            this("MainFeature", feature.name());
        }

        public FeatureClickEvent(PromotionFeature feature) {
            this("PromotionFeature", feature.name());
        }

        public FeatureClickEvent(YMKFeatures.EventFeature feature) {
            this("FeatureName", feature.getFeatureName());
        }

        private FeatureClickEvent(String key, String value) {
            super("YMK_All_Features_Clicks");
            Map<String, String> params = new HashMap<>();
            params.put(key, value);
            attachParams(params);
        }
    }
}
