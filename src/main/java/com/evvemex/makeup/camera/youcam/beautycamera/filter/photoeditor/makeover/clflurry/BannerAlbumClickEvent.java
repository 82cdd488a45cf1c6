/*
 * Builds the "Clicks of Album from BannerPromo" event, storing objectName, buttonName and
 * promoPage under the keys type, skuGUID and skuItemGUID; attachParams removes any null argument.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class BannerAlbumClickEvent extends CLFlurryEvent {
    public BannerAlbumClickEvent(final String objectName, final String buttonName, final String promoPage) {
        super("Clicks of Album from BannerPromo");
        final Map<String, String> params = new HashMap<>();
        params.put("type", objectName);
        params.put("skuGUID", buttonName);
        params.put("skuItemGUID", promoPage);
        attachParams(params);
    }
}
