package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

/**
 * A screen that can show its busy indicator over its content; closing the returned session hides
 * it.
 */
public interface BusyIndicatorHost {
    BusySession showBusyIndicator(long timeoutMillis, int textResId);
}
