package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.view.View;

/**
 * A consultation panel's host that follows the pattern submenu's animation (for instance to keep
 * its own controls still meanwhile); the flag tells whether the submenu opens.
 */
public interface ConsultationHost {
    void onPatternAnimationStart(boolean opening);

    void onPatternAnimationEnd(boolean opening);

    /** The pattern button was shown or hidden. */
    void onPatternButtonChanged(View button, boolean visible);
}
