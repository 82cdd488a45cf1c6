package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/** A SKU chosen in a live camera feature. A null SKU guid is the built-in "Perfect Style". */
public class LiveMakeupEvent extends CLFlurryEvent {
    public LiveMakeupEvent(String skuGuid, YMKFeatures.EventFeature feature) {
        super("YMK_LiveCam_Sku_Click", "1");
        Map<String, String> params = createBaseParams();
        params.put("sku_guid", skuGuid == null ? "Perfect Style" : skuGuid);
        params.put("FeatureName", feature.getFeatureName());
        attachParams(params);
    }
}
