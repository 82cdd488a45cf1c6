/*
 * Builds the YMK_Impression_LiveCam_Brand_Icon event with sku_guid, FeatureName and ver 5; a null
 * sku_guid becomes "Perfect Style", while featureName must be non-null.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class LiveCamBrandIconImpression  extends CLFlurryEvent {

    public LiveCamBrandIconImpression(String sku_guid, YMKFeatures.EventFeature featureName) {
        super("YMK_Impression_LiveCam_Brand_Icon");
        Map<String, String> params = new HashMap<>();
        sku_guid = sku_guid == null ? "Perfect Style" : sku_guid;
        params.put("sku_guid", sku_guid);
        params.put("FeatureName", featureName.getFeatureName());
        params.put("ver", "5");
        attachParams(params);
    }


}
