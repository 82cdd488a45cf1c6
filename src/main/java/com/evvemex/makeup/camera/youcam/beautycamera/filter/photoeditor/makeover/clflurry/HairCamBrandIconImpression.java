/*
 * Builds the YMK_Impression_HairCam_Brand_Icon event with ver 2 and the sku_guid, sending "Perfect
 * Style" in place of a null sku_guid.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class HairCamBrandIconImpression extends CLFlurryEvent {

    public HairCamBrandIconImpression(String sku_guid) {
        super("YMK_Impression_HairCam_Brand_Icon");
        Map<String, String> params = new HashMap<>();
        sku_guid = sku_guid == null ? "Perfect Style" : sku_guid;
        params.put("sku_guid", sku_guid);
        params.put("ver", "2");
        attachParams(params);
    }


}
