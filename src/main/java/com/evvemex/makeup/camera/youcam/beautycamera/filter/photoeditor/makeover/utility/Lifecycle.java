/*
 * Declares start, stop and release callbacks, none of which return a value.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

public interface Lifecycle {
    void onRelease();

    void onStart();

    void onStop();
}
