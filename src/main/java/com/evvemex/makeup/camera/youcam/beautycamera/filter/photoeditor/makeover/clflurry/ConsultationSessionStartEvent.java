/*
 * Keeps a consultation session's start times in static fields that the setters fill; the end event
 * reads both, the nano time for the session's length.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Map;

/** A consultation (brand mode) session's start; keeps the start times for the session's end event. */
public class ConsultationSessionStartEvent extends CLFlurryEvent {
    private static long startTime;
    /**
     * Zero means no start was recorded, and the end event then leaves out its duration.
     */
    private static long startNanoTime;

    public ConsultationSessionStartEvent() {
        super("YMK_Consultation_Session_Start", "1");
        Map<String, String> params = createBaseParams();
        // Reads the field as it stands now, so setStartTime must come before this event is built
        // or 0 is sent.
        params.put("start_time", String.valueOf(startTime));
        attachParams(params);
    }

    public static long getStartTime() {
        return startTime;
    }

    public static void setStartTime(long time) {
        startTime = time;
    }

    static long getStartNanoTime() {
        return startNanoTime;
    }

    public static void setStartNanoTime(long time) {
        startNanoTime = time;
    }
}
