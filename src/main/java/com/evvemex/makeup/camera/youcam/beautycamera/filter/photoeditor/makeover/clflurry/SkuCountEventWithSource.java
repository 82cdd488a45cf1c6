package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/** The SKU click counts of a feature room, with the feature they came from. */
public class SkuCountEventWithSource extends SkuCountEvent {
    public SkuCountEventWithSource(Map<String, Integer> counts, Map<String, String> values, YMKFeatures.EventFeature feature) {
        super("YMK_Sku_Count", counts, values);
        withFeature(getParams(), feature);
    }
}
