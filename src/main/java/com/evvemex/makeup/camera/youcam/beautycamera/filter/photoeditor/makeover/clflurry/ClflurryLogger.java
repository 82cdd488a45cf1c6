package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Map;

/** Small one-line analytics logs that have no event class of their own. */
public final class ClflurryLogger {
    private ClflurryLogger() {
    }

    /** A result page share, by the edit's event id. */
    public static void logShare(final String eventId) {
        new CLFlurryEvent("YMK_Share", "1") {
            {
                Map<String, String> params = createParamsForOperation("share");
                params.put("event_id", eventId);
                attachParams(params);
            }
        }.send();
    }
}
