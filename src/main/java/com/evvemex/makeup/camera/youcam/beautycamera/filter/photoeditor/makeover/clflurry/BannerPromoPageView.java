/*
 * Builds the BannerPromoPageView event with the fixed keys type, skuGUID and skuItemGUID; the
 * arguments are not checked, so a null argument becomes a null value in the HashMap.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class BannerPromoPageView extends CLFlurryEvent {

    public BannerPromoPageView(String type, String skuGuid, String skuItemGuid) {
        super("BannerPromoPageView");
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("skuGUID", skuGuid);
        params.put("skuItemGUID", skuItemGuid);
        attachParams(params);
    }

}
