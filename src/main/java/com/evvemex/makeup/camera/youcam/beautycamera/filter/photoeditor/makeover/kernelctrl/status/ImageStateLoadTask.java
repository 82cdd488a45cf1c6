/*
 * Loads an image state through StatusProvider.loadImageState on a background thread, then on the
 * UI thread applies it to StatusManager and reports to the callback. doInBackground always returns
 * true, so the Boolean passed along is unused; the outcome is carried in the result field. A null
 * result becomes onError, cancellation becomes onCancel, and both pass null.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status;

import android.os.AsyncTask;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ResultCallback;

public class ImageStateLoadTask extends AsyncTask<Void, Void, Boolean> {
    private final ResultCallback<ImageStateChangedEvent, Void, Void> callback;
    private final StatusProvider statusProvider;
    private ImageStateChangedEvent result;

    public ImageStateLoadTask(StatusProvider statusProvider, ResultCallback<ImageStateChangedEvent, Void, Void> callback) {
        this.statusProvider = statusProvider;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        result = statusProvider.loadImageState();
        return true;
    }

    @Override
    public void onCancelled(Boolean aBoolean) {
        notifyCancelled(aBoolean);
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        notifyResult(aBoolean);
    }

    public void notifyCancelled(Boolean aBoolean) {
        if (callback == null) {
            return;
        }
        // On cancellation nothing is applied to StatusManager, even if loadImageState already
        // finished.
        callback.onCancel(null /* ImageStateLoadTask cancelled */);
    }

    public void notifyResult(Boolean aBoolean) {
        if (callback == null) {
            return;
        }
        // Runs only when a callback is set, because of the early return above, and runs even when
        // result is null, before the callback is told.
        StatusManager.getInstance().applyImageStateChangedEvent(result);
        if (result != null) {
            callback.onResult(result);
        } else {
            callback.onError(null /* no ImageState was loaded */);
        }
    }
}
