package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import com.pf.ymk.model.BeautyMode;

/** Looks up a built-in item by pattern id (see BuiltInItems). */
public final class ItemLookup {

    private ItemLookup() {
    }

    public static BuiltInItems.Item find(String patternId, BeautyMode mode) {
        return BuiltInItems.find(patternId, mode);
    }
}
