/*
 * Builds the YMK_Notification_Clicks event with ver 4; Nid is added only when it is non-null,
 * while initial_id and Provider go in even when null.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class NotificationClick  extends CLFlurryEvent{

    public NotificationClick(String Nid, String provider, String initial_id) {
        super("YMK_Notification_Clicks");
        Map<String, String> params = new HashMap<>();
        if(Nid != null)
            params.put("Nid", Nid);
        params.put("initial_id", initial_id);
        params.put("Provider", provider);
        params.put("ver", "4");
        attachParams(params);
    }


    /**
     * Returns a new, empty map on every call.
     */
    @Override
    public Map<String, String> buildParams() {
        return new HashMap<>();
    }
}
