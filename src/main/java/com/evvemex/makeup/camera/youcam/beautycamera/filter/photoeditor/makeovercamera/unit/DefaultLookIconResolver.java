package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.unit;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

/**
 * The icon that a look item shows until its own thumbnail is loaded: the natural (no makeup)
 * look's picture.
 */
public final class DefaultLookIconResolver {
    private DefaultLookIconResolver() {
    }

    public static int getDefaultIcon() {
        return R.drawable.store_natural_default;
    }
}
