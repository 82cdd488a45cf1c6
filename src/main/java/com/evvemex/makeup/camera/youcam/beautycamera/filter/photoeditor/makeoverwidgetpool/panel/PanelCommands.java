package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * The edit commands of a panel that renders in steps: confirm the edit, commit it, refresh the result, commit and leave, close.
 */
public interface PanelCommands {
    ListenableFuture<BeautifierTaskInfo> confirm();

    ListenableFuture<BeautifierTaskInfo> commitChanges();

    ListenableFuture<BeautifierTaskInfo> refreshResult();

    ListenableFuture<BeautifierTaskInfo> commitAndExit();

    void onClose();
}
