/*
 * Supplies fixed network limits: a default of 10, and a retry limit of the main thread priority
 * plus two, capped at 19.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;

public final class NetworkLimits {
    public static int getDefaultLimit() {
        return 10;
    }

    public static int getRetryLimit() {
        int i = Globals.getMainThreadPriority() + 2;
        // For example, a priority of 5 gives 7, while a priority of 18 gives 20, which is cut to
        // 19.
        if (i > 19) {
            i = 19;
        }
        return i;
    }
}
