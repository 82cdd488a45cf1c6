package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/** The brand icon clicked in a feature room, with the current SKU. A null SKU guid is the built-in "Perfect Style". */
public class FeatureRoomBrandClickEvent extends CLFlurryEvent {
    public FeatureRoomBrandClickEvent(String skuGuid, YMKFeatures.EventFeature feature) {
        super("YMK_Click_FeatureRoom_Brand_Icon", "1");
        Map<String, String> params = createBaseParams();
        params.put("sku_guid", skuGuid == null ? "Perfect Style" : skuGuid);
        params.put("FeatureName", feature.getFeatureName());
        attachParams(params);
    }
}
