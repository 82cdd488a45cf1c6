package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

/**
 * Work that can be asked whether it was cancelled, so a download worker stops between its steps.
 */
interface Cancellable {
    boolean isCancelled();
}
