package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

/** How often each SKU was clicked on the panel: per SKU guid a count, and the chosen values. */
public class SkuCountEvent extends CLFlurryEvent {
    public SkuCountEvent(Map<String, Integer> counts, Map<String, String> values) {
        this("YMK_Sku_Count", counts, values);
    }

    SkuCountEvent(String eventName, Map<String, Integer> counts, Map<String, String> values) {
        super(eventName, "1");
        Map<String, String> params = createBaseParams();
        params.put("sku_count", VendorCustomerFormatter.format(counts, values));
        attachParams(params);
    }

    static Map<String, String> withFeature(Map<String, String> params, com.pf.ymk.model.YMKFeatures.EventFeature feature) {
        params.put("FeatureName", feature.getFeatureName());
        return params;
    }
}
