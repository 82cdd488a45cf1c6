package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

/**
 * The live camera panels that the category controller keeps and reports (looks, effects and the
 * camera makeup panels).
 */
public interface PanelListener {
}
