package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

class MakeupLooksBottomToolbar$13$1$3 implements Consumer {

    final MakeupLooksBottomToolbar$13$1 runnable;
    final int position;

    MakeupLooksBottomToolbar$13$1$3(MakeupLooksBottomToolbar$13$1 runnable, int position) {
        this.runnable = runnable;
        this.position = position;
    }

    @Override
    public void accept(Object error) throws Exception {
        handleFavoriteRemoveError((Throwable) error);
    }

    /**
     * A failed removal is only logged. The list and selection are left as they were.
     */
    public void handleFavoriteRemoveError(Throwable error) throws Exception {
        Log.e("MakeupLooksBottomToolbar", "onFavoriteRemoved error for position: " + position + ", with error: ", error);
    }
}
