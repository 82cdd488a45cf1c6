package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

/**
 * The photo editor's fine-tune toolbar; a saved image state records which of its tabs was open.
 */
public final class FineTuneToolBar {
    private FineTuneToolBar() {
    }

    /** The fine-tune tab open when a state was saved. */
    public enum FineTuneTabType {
        NONE
    }
}
