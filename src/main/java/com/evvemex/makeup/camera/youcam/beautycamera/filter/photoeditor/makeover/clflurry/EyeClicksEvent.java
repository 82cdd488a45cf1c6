/*
 * Builds a click event for the eye feature group whose only parameter, FeatureName, is the name
 * taken from the given feature value.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class EyeClicksEvent extends CLFlurryEvent {
    public EyeClicksEvent(YMKFeatures.EventFeature featureName) {
        super("YMK_Feature_Eye_Clicks");
        Map<String, String> params = new HashMap();
        params.put("FeatureName", featureName.getFeatureName());
        attachParams(params);
    }
}
