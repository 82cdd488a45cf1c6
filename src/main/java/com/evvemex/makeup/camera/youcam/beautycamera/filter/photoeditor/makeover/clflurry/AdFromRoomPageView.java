/*
 * Builds the YMK_PageView_AD_From_Room event with two keys prefixed by type, for example
 * "look_item_guid" when type is "look"; a null or empty type attaches an empty map.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class AdFromRoomPageView extends CLFlurryEvent {

    public AdFromRoomPageView(String type,String skuGuid, String skuItemGuid) {
        super("YMK_PageView_AD_From_Room");
        Map<String, String> params = new HashMap<>();
        if(type != null && !type.isEmpty()) {
            params.put(type + "_sku_guild", skuGuid);
            params.put(type + "_item_guid", skuItemGuid);
        }
        attachParams(params);
    }

}
