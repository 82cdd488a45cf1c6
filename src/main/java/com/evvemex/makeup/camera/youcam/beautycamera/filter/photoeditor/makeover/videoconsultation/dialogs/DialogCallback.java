/*
 * Declares four callback methods: completion, a loaded image given as a URI string, dismissal and
 * retry.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.dialogs;

public interface DialogCallback {
    void onComplete();
    void onImageLoaded(String uri);
    void onDismiss();
    void onRetry();
}
