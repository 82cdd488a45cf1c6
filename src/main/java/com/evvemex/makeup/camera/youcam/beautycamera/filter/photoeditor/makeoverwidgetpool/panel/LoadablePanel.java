package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel;

/**
 * A panel that loads its content first; the menu tool bar switches away from it only once it is ready.
 */
public interface LoadablePanel {
    boolean isReady();
}
