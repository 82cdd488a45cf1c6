package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import android.app.Activity;

public interface LeaveAdListener
{
    /**
     * Supplies an io.reactivex.Observable stream of Activity values.
     */
    io.reactivex.Observable<Activity> activityObservable();
}
