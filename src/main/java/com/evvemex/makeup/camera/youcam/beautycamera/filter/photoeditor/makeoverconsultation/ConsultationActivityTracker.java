/*
 * Logs each activity's lifecycle steps through ConsultationLogger under one tag, except saving
 * instance state. register adds one new instance to the application's callbacks, and each callback
 * hands trace the activity and a step word.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Writes each activity's lifecycle steps into the consultation trace log, so a counter's log
 * shows which screens were open.
 */
public final class ConsultationActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "ConsultationActivity";

    /**
     * Private, so register is the only way to get an instance. Calling register twice adds two
     * callbacks, and each step is then logged twice.
     */
    private ConsultationActivityTracker() {
    }

    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new ConsultationActivityTracker());
    }

    private static void trace(Activity activity, String step) {
        // The message is the activity's simple class name and the step. For example, an activity
        // class named MainActivity coming to the front logs "MainActivity resumed".
        ConsultationLogger.logDebug(TAG, activity.getClass().getSimpleName() + " " + step);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        trace(activity, "created");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        trace(activity, "started");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        trace(activity, "resumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        trace(activity, "paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        trace(activity, "stopped");
    }

    /**
     * Saving instance state writes nothing to the log.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        trace(activity, "destroyed");
    }
}
