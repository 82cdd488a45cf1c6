package com.pf.common.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Stands in for the maker's resume observer: calls {@link #onActivityResumed} each time the given
 * activity resumes, until {@link #stop}.
 */
public abstract class ActivityResumeObserver {
    private final Activity activity;
    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityResumed(Activity a) { if (a == activity) ActivityResumeObserver.this.onActivityResumed(); }
        @Override public void onActivityDestroyed(Activity a) { if (a == activity) stop(); }
        @Override public void onActivityCreated(Activity a, Bundle b) { }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
    };

    public ActivityResumeObserver(Activity activity) {
        this.activity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    protected abstract void onActivityResumed();

    public void stop() {
        activity.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
    }
}
