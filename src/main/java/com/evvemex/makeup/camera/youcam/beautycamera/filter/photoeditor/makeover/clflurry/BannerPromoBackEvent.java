/*
 * Builds the "Clicks of BannerPromoPage Back" event, storing Page, Button and Promo under type,
 * skuGUID and skuItemGUID; attachParams drops a null argument.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class BannerPromoBackEvent extends CLFlurryEvent {
    public BannerPromoBackEvent(final String Page, final String Button, final String Promo) {
        super("Clicks of BannerPromoPage Back");
        final Map<String, String> params = new HashMap<>();
        params.put("type", Page);
        params.put("skuGUID", Button);
        params.put("skuItemGUID", Promo);
        attachParams(params);
    }
}
