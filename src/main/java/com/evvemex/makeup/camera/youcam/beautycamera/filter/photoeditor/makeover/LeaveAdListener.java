package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import android.app.Activity;

public interface LeaveAdListener
{
    /**
     * Supplies an io.reactivex.n stream of Activity values.
     */
    io.reactivex.n<Activity> activityObservable();
}
