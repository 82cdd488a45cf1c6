/*
 * Builds the Session_Source event from putSessionSource plus ver 1, and overrides
 * skipsInitialSource to return true.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public final class SessionSource extends CLFlurryEvent {
    public SessionSource() {
        super("Session_Source");
        Map<String, String> params = new HashMap<>();
        putSessionSource(params);
        params.put("ver", "1");
        attachParams(params);
    }

    @Override
    boolean skipsInitialSource() {
        return true;
    }
}
