package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * A notification that arrived (pushed or posted by the app itself), with its provider, initial id
 * and the reason it was filtered ("none" when shown).
 */
public class YMKPushNotificationReceivedEvent extends CLFlurryEvent {
    public YMKPushNotificationReceivedEvent(String nid, Provider provider, String initialId, String filteredReason) {
        super("YMK_PushNotification_Received");
        Map<String, String> params = new HashMap<>();
        params.put("Nid", nid);
        params.put("Provider", provider.getValue());
        params.put("initial_id", initialId);
        params.put("filtered_reason", filteredReason);
        params.put("ver", "1");
        attachParams(params);
    }

    @Override
    boolean skipsInitialSource() {
        return true;
    }

    public enum Provider {
        APP("app"),
        PUSH("push");

        private final String value;

        Provider(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
