/*
 * Builds the YMK_PageView_FeatureRoom event, with the feature's name under FeatureName and ver 5;
 * a null featureName throws NullPointerException during construction.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class FeatureRoomPageView extends CLFlurryEvent {

    public FeatureRoomPageView(YMKFeatures.EventFeature featureName) {
        super("YMK_PageView_FeatureRoom");
        Map<String, String> params = new HashMap<>();
        params.put("FeatureName", featureName.getFeatureName());
        params.put("ver", "5");
        attachParams(params);
    }


}
