/*
 * Builds the YMK_Impression_SkinCare_Product_Detail event with the skin care feature's name, the
 * product guid and ver 1; featureName must be non-null.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class SkinCareProductDetailView extends CLFlurryEvent {

    public SkinCareProductDetailView(SkinCareFeatureName featureName, String guid) {
        super("YMK_Impression_SkinCare_Product_Detail");
        Map<String, String> params = new HashMap<>();
        params.put("FeatureName", featureName.getName());
        params.put("guid", guid);
        params.put("ver", "1");
        attachParams(params);
    }


}
