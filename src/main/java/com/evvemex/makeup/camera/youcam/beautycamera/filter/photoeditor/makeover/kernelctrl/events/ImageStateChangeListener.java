package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.events;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;

/** Told when the edited image's state changes (apply, undo, redo, face change); StatusManager's listener under the name the editor uses. */
public interface ImageStateChangeListener extends StatusManager.ImageStateChangedListener {
}
