package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference;

import android.content.Context;
import android.os.AsyncTask;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.AppContext;

/**
 * The preference stores kept beside PreferenceHelper and QuickLaunchPreferenceHelper (the user's
 * campaign event, the launcher badges), which the app data reset wipes as well.
 */
public final class ExtraPreferenceHelper {

    private static final String[] NAMES = {"UserPreferences", "NewBadgeState"};

    private ExtraPreferenceHelper() {
    }

    /** Clears the stores on a background thread; the future ends when they are written. */
    public static ListenableFuture<?> clearAll() {
        return Futures.submit(() -> {
            for (String name : NAMES) {
                AppContext.get().getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
