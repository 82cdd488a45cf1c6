/*
 * Reports that a push notification was shown, with the notification id, the provider's enum name,
 * the given initial id and "ver" "1". skipsInitialSource returns true, so buildParams leaves out
 * the shared initial keys and this initial_id is the only one.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.pf.common.push.PushProvider;

import java.util.HashMap;
import java.util.Map;

public final class PushNotificationShowEvent extends CLFlurryEvent {
    public PushNotificationShowEvent(String nid, PushProvider pushType,
                                     String initialId, String notificationCategory) {
        super("YMK_PushNotificationShow");
        putFields(nid, pushType.name(), initialId);
    }

    @Override
    boolean skipsInitialSource() {
        return true;
    }

    private void putFields(String nid, String providerName, String initialId) {
        Map<String, String> params = new HashMap<>();
        params.put("Nid", nid);
        params.put("Provider",providerName);
        params.put("initial_id", initialId);
        params.put("ver", "1");
        attachParams(params);
    }
}
