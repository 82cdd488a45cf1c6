/*
 * Hands out increasing notification ids starting at 1, keeping the last one in a preference store
 * named PushIds; PushImageNotificationTarget uses each as a notify id.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.push;

import com.pf.common.utility.PreferenceStore;

public class PushIdGenerator {
    private static final PreferenceStore prefs = new PreferenceStore("PushIds");

    public static int nextId() {
        int lastId = prefs.getInt("KEY_LAST_ID", 0) + 1;
        // Start again at 1 after overflow
        if (lastId <= 0) {
            lastId = 1;
        }
        prefs.putInt("KEY_LAST_ID", lastId);
        return lastId;
    }
}
