package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Map;

/** A featured banner seen on a SKU panel, by banner id and the page (livecam, haircam, featureroom). */
public class BannerImpressionEvent extends CLFlurryEvent {
    public BannerImpressionEvent(String bannerId, String page) {
        super("YMK_Impression_Featured_Banner", "1");
        Map<String, String> params = createBaseParams();
        params.put("banner_id", bannerId);
        params.put("page", page);
        attachParams(params);
    }
}
