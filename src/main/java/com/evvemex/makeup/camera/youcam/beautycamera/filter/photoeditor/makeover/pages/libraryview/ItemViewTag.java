package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.libraryview;

/**
 * Load states of a picker item's thumbnail.
 */
public final class ItemViewTag {

    private ItemViewTag() {
    }

    public enum ItemState {
        Init, Loading, Loaded
    }
}
