/*
 * Builds the "Clicks of consultation button from banner" event, storing page, button and promo
 * under type, skuGUID and skuItemGUID; attachParams drops a null argument.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class BannerConsultationClickEvent extends CLFlurryEvent {
    public BannerConsultationClickEvent(final String page, final String button, final String promo) {
        super("Clicks of consultation button from banner");
        final Map<String, String> params = new HashMap<>();
        params.put("type", page);
        params.put("skuGUID", button);
        params.put("skuItemGUID", promo);
        attachParams(params);
    }
}
