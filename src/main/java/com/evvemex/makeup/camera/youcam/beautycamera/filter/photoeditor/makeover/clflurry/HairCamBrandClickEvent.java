package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Map;

/** The brand icon clicked in the hair camera, with the current SKU (null is "Perfect Style"). */
public class HairCamBrandClickEvent extends CLFlurryEvent {
    public HairCamBrandClickEvent(String skuGuid) {
        super("YMK_Click_HairCam_Brand_Icon", "1");
        Map<String, String> params = createBaseParams();
        params.put("sku_guid", skuGuid == null ? "Perfect Style" : skuGuid);
        attachParams(params);
    }
}
