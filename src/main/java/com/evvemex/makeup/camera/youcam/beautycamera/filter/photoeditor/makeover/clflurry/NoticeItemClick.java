/*
 * Builds the YMK_Notice_item_Clicks event, sending the notice id as a decimal string under the key
 * "Notice Item ID".
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class NoticeItemClick extends CLFlurryEvent {

    public NoticeItemClick(long ntfId) {
        super("YMK_Notice_item_Clicks");
        Map<String, String> params = new HashMap<>();
        params.put("Notice Item ID", String.valueOf(ntfId));
        attachParams(params);
    }

}
