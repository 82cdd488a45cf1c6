package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.support.v7.widget.RecyclerView;

/** Helpers for the lists beside the camera panels' seek bars. */
public final class CameraSeekBarHelper {
    private CameraSeekBarHelper() {
    }

    /** Brings the item at position into view; a missing list or a negative position does nothing. */
    public static void scrollToPosition(RecyclerView list, int position) {
        if (list != null && position >= 0) {
            list.smoothScrollToPosition(position);
        }
    }
}
