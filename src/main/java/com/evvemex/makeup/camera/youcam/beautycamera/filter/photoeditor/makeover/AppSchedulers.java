package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The schedulers that panels and toolbars hand their work to: the app's background thread and the
 * main thread.
 */
public final class AppSchedulers {
    public static final Scheduler BACKGROUND = AppContextHolder.BACKGROUND_SCHEDULER;
    public static final Scheduler MAIN_EXECUTOR = AndroidSchedulers.mainThread();

    private AppSchedulers() {
    }
}
