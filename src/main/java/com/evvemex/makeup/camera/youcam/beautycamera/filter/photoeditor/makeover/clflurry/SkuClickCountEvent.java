package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/** The SKU items clicked in a feature room during one bind cycle: counts by item id and by SKU guid. */
public class SkuClickCountEvent extends CLFlurryEvent {
    public SkuClickCountEvent(Map<Long, Integer> itemCounts, Map<String, Integer> counts, Map<String, String> values, YMKFeatures.EventFeature feature) {
        super("YMK_Sku_Click_Count", "1");
        Map<String, String> params = createBaseParams();
        params.put("item_count", itemCounts.toString());
        params.put("sku_count", VendorCustomerFormatter.format(counts, values));
        params.put("FeatureName", feature.getFeatureName());
        attachParams(params);
    }
}
