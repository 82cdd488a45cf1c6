package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

import android.view.MotionEvent;
import android.view.View;

/** Takes the touches of a view; deferrable touches may be held until processPendingTouches. */
public interface TouchHandler {
    void handleTouch(MotionEvent motionEvent, Boolean deferrable);

    void assignView(View view);

    void processPendingTouches(Boolean dispatch);
}
