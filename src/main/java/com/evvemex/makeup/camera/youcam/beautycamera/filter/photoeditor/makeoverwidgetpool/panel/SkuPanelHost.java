package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * A panel that renders its SKU's look on request: over an overlay panel, again after a change,
 * on leaving, or to finish; and that tells whether it takes user input now.
 */
public interface SkuPanelHost {
    ListenableFuture<BeautifierTaskInfo> applyStyleForOverlayPanel();

    ListenableFuture<BeautifierTaskInfo> reapplyStyle();

    ListenableFuture<BeautifierTaskInfo> applyStyleForExit();

    ListenableFuture<BeautifierTaskInfo> applyAndFinish();

    boolean isInteractive();
}
