/*
 * Builds the YMK_Notice_item_url_Clicks event, using the same "Notice Item ID" key as the plain
 * item click event.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class NoticeItemUrlClick extends CLFlurryEvent {

    public NoticeItemUrlClick(long ntfId) {
        super("YMK_Notice_item_url_Clicks");
        Map<String, String> params = new HashMap<>();
        params.put("Notice Item ID", String.valueOf(ntfId));
        attachParams(params);
    }

}
