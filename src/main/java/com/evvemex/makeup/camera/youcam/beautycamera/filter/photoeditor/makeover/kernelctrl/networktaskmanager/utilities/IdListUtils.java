package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities;

import com.google.common.base.Joiner;

/**
 * Writes a list of ids, guids or names as the one comma-separated value that the backend takes.
 */
public final class IdListUtils {

    private IdListUtils() {
    }

    public static String join(Iterable<?> ids) {
        return Joiner.on(',').skipNulls().join(ids);
    }
}
