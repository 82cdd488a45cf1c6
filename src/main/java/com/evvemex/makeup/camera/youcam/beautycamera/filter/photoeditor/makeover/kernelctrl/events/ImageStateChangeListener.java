package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.events;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;

/** Told when the edited image's state changes (apply, undo, redo, face change). */
public interface ImageStateChangeListener {
    void onImageStateChanged(ImageStateChangedEvent event);
}
