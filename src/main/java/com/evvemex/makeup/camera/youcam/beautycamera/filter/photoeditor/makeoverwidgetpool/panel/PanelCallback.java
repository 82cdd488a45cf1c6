package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel;

/**
 * A panel that reports whether its first load is done (its SKU-list hook is BaseMakeupPanel.onSkuListUpdated).
 */
public interface PanelCallback {
    boolean isLoaded();
}
