package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.common.futures.FutureBinder;

/**
 * Runs on the toolbar's executor. It raises the loading flag, then hands the style request to
 * Stylist.
 */
class MakeupLooksBottomToolbar$1$1$1 implements Runnable {

    final MakeupLooksBottomToolbar$1$1 listener;
    final Stylist.StyleRequest request;
    final DataEditCenter editCenter;

    MakeupLooksBottomToolbar$1$1$1(MakeupLooksBottomToolbar$1$1 listener, Stylist.StyleRequest request, DataEditCenter editCenter) {
        this.listener = listener;
        this.request = request;
        this.editCenter = editCenter;
    }

    @Override
    public void run() {
        MakeupLooksBottomToolbar.setLoadingFlag(listener.seekListener.toolbar, true);
        // The callback that gets the result reads editCenter from this runnable.
        FutureBinder.addCallback(Stylist.getInstance().process(request), new MakeupLooksBottomToolbar$1$1$1$1(this));
    }
}
