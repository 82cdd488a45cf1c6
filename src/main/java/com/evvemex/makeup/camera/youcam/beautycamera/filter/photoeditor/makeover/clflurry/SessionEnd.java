/*
 * Builds the YMK_Session_End event; session_duration is the nanoTime elapsed since the nanos
 * stored in SessionStart, so setSessionStartNanos must run first.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Map;

public class SessionEnd extends CLFlurryEvent {
    public SessionEnd() {
        super("YMK_Session_End", "5");

        Map<String, String> params = createBaseParams();
        params.put("session_end", "yes");
        params.put("session_duration", formatDuration(System.nanoTime() - SessionStart.getInitialSource()));
        mergeParams(params);
    }
}
