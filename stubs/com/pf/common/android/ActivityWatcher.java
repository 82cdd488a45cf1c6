package com.pf.common.android;

import android.app.Activity;

/**
 * Stands in for the maker's activity watcher: {@link #onTriggered} runs when the activity next
 * resumes (for example back from another screen), until {@link #stopWatching}.
 */
public abstract class ActivityWatcher {
    private final ActivityResumeObserver observer;

    public ActivityWatcher(Activity activity) {
        observer = new ActivityResumeObserver(activity) {
            @Override
            protected void onActivityResumed() {
                onTriggered();
            }
        };
    }

    protected abstract void onTriggered();

    public void stopWatching() {
        observer.stop();
    }
}
