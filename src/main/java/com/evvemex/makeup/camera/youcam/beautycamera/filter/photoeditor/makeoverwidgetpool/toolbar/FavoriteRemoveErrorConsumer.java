/*
 * Handles a failed favorite removal on RxJava's error channel. accept casts the error to
 * Throwable, and handleFavoriteRemoveError logs it with the list position captured when the
 * removal started.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

class FavoriteRemoveErrorConsumer implements Consumer {

    final LookLongPressAction runnable;
    final int position;

    FavoriteRemoveErrorConsumer(LookLongPressAction runnable, int position) {
        this.runnable = runnable;
        this.position = position;
    }

    @Override
    public void accept(Object error) throws Exception {
        // The raw Consumer type hands over an Object, so a non-Throwable value would throw
        // ClassCastException here.
        handleFavoriteRemoveError((Throwable) error);
    }

    /**
     * A failed removal is only logged. The list and selection are left as they were.
     */
    public void handleFavoriteRemoveError(Throwable error) throws Exception {
        Log.e("MakeupLooksBottomToolbar", "onFavoriteRemoved error for position: " + position + ", with error: ", error);
    }
}
