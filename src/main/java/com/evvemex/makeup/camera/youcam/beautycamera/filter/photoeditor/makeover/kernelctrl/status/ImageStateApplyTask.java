/*
 * Runs StatusProvider.saveState for the given state info, photo session and fine-tune tab on a
 * background thread, then reports to an optional TaskCallback on the UI thread. A cancelled task
 * always reports onCancel, whatever saveState returned, and a null listener means the save still
 * runs but nobody is told.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status;

import android.os.AsyncTask;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.TaskCallback;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.FineTuneToolBar;

/**
 * Applies an image state on a background thread. The value returned by saveState decides
 * between onComplete and onCancel.
 */
@Deprecated
public class ImageStateApplyTask extends AsyncTask<Void, Void, Boolean> {
    private final TaskCallback listener;
    private final ImageStateInfo imageStateInfo;
    private final FineTuneToolBar.FineTuneTabType fineTuneTab;
    private final PhotoSession viewEngine;
    private final StatusProvider statusProvider;

    @Deprecated
    public ImageStateApplyTask(StatusProvider statusProvider, ImageStateInfo imageStateInfo, PhotoSession viewEngine,
                               FineTuneToolBar.FineTuneTabType fineTuneTab, TaskCallback listener) {
        this.statusProvider = statusProvider;
        this.imageStateInfo = imageStateInfo;
        this.viewEngine = viewEngine;
        this.fineTuneTab = fineTuneTab;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return statusProvider.saveState(imageStateInfo, viewEngine, fineTuneTab);
    }

    @Override
    public void onCancelled(Boolean aBoolean) {
        // AsyncTask calls onCancelled instead of onPostExecute once cancel was requested, so the
        // Boolean from saveState is ignored on this path and the listener always gets onCancel.
        notifyFailure(aBoolean);
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        notifyComplete(aBoolean);
    }

    public void notifyFailure(Boolean aBoolean) {
        // A null listener is allowed; the save in doInBackground has already happened, only the
        // notification is skipped.
        if (listener == null) {
            return;
        }
        listener.onCancel();
    }

    public void notifyComplete(Boolean aBoolean) {
        if (listener == null) {
            return;
        }
        // The result of saveState chooses the callback: true gives onComplete, false gives
        // onCancel.
        if (aBoolean) {
            listener.onComplete();
        } else {
            listener.onCancel();
        }
    }
}
