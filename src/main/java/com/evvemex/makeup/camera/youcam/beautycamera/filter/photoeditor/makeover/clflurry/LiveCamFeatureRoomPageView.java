/*
 * Builds the YMK_LiveCam_PageView_FeatureRoom event; unlike the other feature events, it puts
 * getLiveCamFeatureName under the snake-case key feature_name, with ver 2.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class LiveCamFeatureRoomPageView extends CLFlurryEvent {

    public LiveCamFeatureRoomPageView(YMKFeatures.EventFeature featureName) {
        super("YMK_LiveCam_PageView_FeatureRoom");
        Map<String, String> params = new HashMap<>();
        params.put("feature_name", featureName.getLiveCamFeatureName());
        params.put("ver", "2");
        attachParams(params);
    }


}
