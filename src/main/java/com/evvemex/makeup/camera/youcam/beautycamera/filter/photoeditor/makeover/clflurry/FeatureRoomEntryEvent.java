package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/** A feature room's SKU tool shown, with the current SKU. A null SKU guid is the built-in "Perfect Style". */
public class FeatureRoomEntryEvent extends CLFlurryEvent {
    public FeatureRoomEntryEvent(String skuGuid, YMKFeatures.EventFeature feature) {
        super("YMK_FeatureRoom_Entry", "1");
        Map<String, String> params = createBaseParams();
        params.put("sku_guid", skuGuid == null ? "Perfect Style" : skuGuid);
        params.put("FeatureName", feature.getFeatureName());
        attachParams(params);
    }
}
