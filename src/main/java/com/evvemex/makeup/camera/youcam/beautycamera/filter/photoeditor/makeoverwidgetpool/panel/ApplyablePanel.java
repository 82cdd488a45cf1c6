package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * The panel that the top tool bar holds: applying it renders its makeup onto the current photo.
 */
public interface ApplyablePanel {
    ListenableFuture<BeautifierTaskInfo> applyCurrentImage();
}
