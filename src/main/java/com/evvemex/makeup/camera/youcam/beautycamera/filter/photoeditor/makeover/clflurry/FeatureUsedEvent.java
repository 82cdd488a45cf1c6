/*
 * Builds the photo editor's feature-used event with the feature's name as its one parameter.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/** A feature used in the photo editor, by feature. */
public class FeatureUsedEvent extends CLFlurryEvent {
    public FeatureUsedEvent(YMKFeatures.EventFeature feature) {
        super("YMK_Feature_Used");
        // Starts from an empty map, not createBaseParams, so only FeatureName is attached.
        Map<String, String> params = new HashMap<>();
        params.put("FeatureName", feature.getFeatureName());
        attachParams(params);
    }
}
