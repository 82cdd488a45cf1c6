package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

/**
 * The live camera panels that the category controller keeps and reports (looks, effects and the
 * camera makeup panels).
 * A panel with nothing to do on a report ignores it.
 */
public interface PanelListener {
    /** The camera came back to the front. */
    default void refreshOnResume() {
    }

    /** The camera's effect settings changed (e.g. a deep link chose another SKU). */
    default void onEffectSettingChanged() {
    }

    /** The panel is being closed. */
    default void onClose() {
    }
}
