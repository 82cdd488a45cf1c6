/*
 * Runs a named task repeatedly on its own handler thread, with a fixed delay before each run.
 * start creates the thread and queues the first run one interval later. After each run the next
 * one is queued only while resumed is true. Activity callbacks drive that flag: a resume sets it
 * and restarts the chain if nothing is queued, and a pause clears it. The runner does not register
 * itself for these callbacks, and start must come before any resume because handler is set only in
 * start.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.TimeUnit;

public final class PeriodicTaskRunner implements Application.ActivityLifecycleCallbacks {
    private final long intervalMillis;
    private Handler handler;
    /**
     * Set by onActivityResumed and cleared by onActivityPaused. handleMessage reads it after each
     * run to decide whether to queue the next one.
     */
    private boolean resumed;
    private final NamedTask task;

    public static class Builder {
        private final long intervalMillis;
        private final NamedTask task;

        public Builder(NamedTask task, long interval, TimeUnit unit) {
            this.task = task;
            // The interval is converted to milliseconds once, so 5 with TimeUnit.SECONDS becomes
            // 5000.
            this.intervalMillis = unit.toMillis(interval);
        }

        public PeriodicTaskRunner build() {
            return new PeriodicTaskRunner(this);
        }

        public PeriodicTaskRunner buildAndStart() {
            PeriodicTaskRunner runner = build();
            runner.start();
            return runner;
        }
    }

    public static class NamedTask {
        private final String name;
        private final Runnable runnable;

        public NamedTask(String name, Runnable runnable) {
            this.name = name;
            this.runnable = runnable;
        }

        String getName() {
            return this.name;
        }

        Runnable getRunnable() {
            return this.runnable;
        }
    }

    private PeriodicTaskRunner(Builder builder) {
        this.intervalMillis = builder.intervalMillis;
        this.task = builder.task;
    }

    public void start() {
        // The thread is named after the task, and each start call creates a new thread and
        // handler.
        HandlerThread handlerThread = new HandlerThread(this.task.getName());
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper(), this::handleMessage);
        scheduleNext();
    }

    private boolean handleMessage(Message message) {
        // What value 1 is the only message this runner sends. Any other message returns false and
        // is left to the Handler's default handling.
        if (message.what != 1) {
            return false;
        }
        // The task runs on the handler thread, and the next run is queued only after it returns.
        // With a 1000 ms interval and a 300 ms task, runs start about 1300 ms apart.
        this.task.getRunnable().run();
        if (this.resumed) {
            scheduleNext();
        }
        return true;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
        this.resumed = true;
        // The pending check keeps a resume from queuing a second run while one is already waiting.
        // Because resumed starts false, only one run follows start until an activity resumes.
        // The check runs on the handler thread, so a run that is executing reschedules first.
        this.handler.post(() -> {
            if (!hasPendingMessage()) {
                scheduleNext();
            }
        });
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
        // The message already queued is not removed, so one more run still happens after a pause
        // before the chain stops.
        this.resumed = false;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
    }

    private void scheduleNext() {
        // The delay counts from the moment of this call, not from when the previous run started.
        this.handler.sendEmptyMessageDelayed(1, this.intervalMillis);
    }

    private boolean hasPendingMessage() {
        return this.handler.hasMessages(1);
    }
}
