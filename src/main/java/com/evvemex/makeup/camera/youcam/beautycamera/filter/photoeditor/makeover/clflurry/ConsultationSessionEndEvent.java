package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Map;

/** A consultation session's end, with its length in milliseconds when its start was recorded. */
public class ConsultationSessionEndEvent extends CLFlurryEvent {
    public ConsultationSessionEndEvent() {
        super("YMK_Consultation_Session_End", "1");
        Map<String, String> params = createBaseParams();
        params.put("start_time", String.valueOf(ConsultationSessionStartEvent.getStartTime()));
        long start = ConsultationSessionStartEvent.getStartNanoTime();
        if (start > 0) {
            params.put("duration", formatDuration(System.nanoTime() - start));
        }
        attachParams(params);
    }
}
