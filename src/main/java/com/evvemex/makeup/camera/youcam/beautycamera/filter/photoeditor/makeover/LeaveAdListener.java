package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import android.app.Activity;

import io.reactivex.Observable;

public interface LeaveAdListener
{
    /**
     * Supplies an io.reactivex.Observable stream of Activity values.
     */
    Observable<Activity> activityObservable();
}
