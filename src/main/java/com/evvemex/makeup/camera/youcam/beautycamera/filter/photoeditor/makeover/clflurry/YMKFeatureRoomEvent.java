/*
 * Builds a feature-room entry event carrying only "FeatureName", put in a plain HashMap rather
 * than one from createBaseParams; a null feature throws NullPointerException.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/** Entering a feature's room, by feature. */
public class YMKFeatureRoomEvent extends CLFlurryEvent {
    public YMKFeatureRoomEvent(YMKFeatures.EventFeature feature) {
        super("YMK_FeatureRoom");
        Map<String, String> params = new HashMap<>();
        params.put("FeatureName", feature.getFeatureName());
        attachParams(params);
    }
}
