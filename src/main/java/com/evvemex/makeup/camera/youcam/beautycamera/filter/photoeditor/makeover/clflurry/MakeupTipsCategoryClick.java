/*
 * Builds the YMK_MakeupTipsCategory_Clicks event, with the category id converted to its decimal
 * string under CategoryID.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class MakeupTipsCategoryClick extends CLFlurryEvent {

    public MakeupTipsCategoryClick(long categoryId) {
        super("YMK_MakeupTipsCategory_Clicks");
        Map<String, String> params = new HashMap<>();
        params.put("CategoryID", String.valueOf(categoryId));
        attachParams(params);
    }

}
