/*
 * Reloads an image's state from its status provider on a background pool thread, then passes the
 * result to the shared status manager as an image-state-changed event.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

import android.os.AsyncTask;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusProvider;

/** Brings an image's current state back in force (its image reloaded), off the main thread. */
public final class SessionRestorer {
    private static final SessionRestorer INSTANCE = new SessionRestorer();

    private SessionRestorer() {
    }

    public static SessionRestorer getInstance() {
        return INSTANCE;
    }

    public void restore(final StatusProvider provider) {
        // Returns at once and gives back nothing to wait on, so the restored state is not yet in
        // force when restore returns; the provider is read on the pool thread, not the caller's.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> StatusManager.getInstance().applyImageStateChangedEvent(provider.loadImageState()));
    }
}
