/*
 * Holds the session start time as static millis and nanos, read back through getInitialId and
 * getInitialSource, and builds the YMK_Session_Start event from the base params.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Map;

public class SessionStart extends CLFlurryEvent{
    private static long sessionStartMillis;
    /**
     * Read by SessionEnd to compute the duration; it stays 0 until setSessionStartNanos is called.
     */
    private static long sessionStartNanos;

    public static long getInitialId() {
        return sessionStartMillis;
    }

    public static void setSessionStartMillis(long timeMillis) {
        sessionStartMillis = timeMillis;
    }

    public static void setSessionStartNanos(long timeNanos) {
        sessionStartNanos = timeNanos;
    }

    public static long getInitialSource() {
        return sessionStartNanos;
    }

    public SessionStart() {
        super("YMK_Session_Start", "5");

        Map<String,String> params = createBaseParams();
        params.put("session_start", "yes");
        mergeParams(params);
    }


}
