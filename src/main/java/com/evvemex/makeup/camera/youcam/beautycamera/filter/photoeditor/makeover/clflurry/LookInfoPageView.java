/*
 * Builds the YMK_PageView_LookInfo event with the single look_guid parameter, which is passed
 * through even when null.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class LookInfoPageView extends CLFlurryEvent {

    public LookInfoPageView(String look_guid) {
        super("YMK_PageView_LookInfo");
        Map<String, String> params = new HashMap<>();
        params.put("look_guid", look_guid);
        attachParams(params);
    }

}
