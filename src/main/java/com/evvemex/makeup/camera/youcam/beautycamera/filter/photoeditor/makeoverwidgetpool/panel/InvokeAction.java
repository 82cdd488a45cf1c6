package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel;

/**
 * Marks a panel that acts on its own when invoked: on an image change such a panel resets the
 * Stylist's beauty mode, as a forced change does (BaseMakeupPanel.updateStylist).
 */
public interface InvokeAction {
}
