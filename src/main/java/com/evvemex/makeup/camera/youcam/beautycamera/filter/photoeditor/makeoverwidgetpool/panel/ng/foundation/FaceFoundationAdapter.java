package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.foundation;

import android.app.Activity;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.blush.BlushPaletteAdapter;

/**
 * Foundation colours for FoundationPanel: the blush panel's colour list (the "no foundation" item at
 * position 0, then the SKU's palettes), filled through setItems.
 */
class FaceFoundationAdapter extends BlushPaletteAdapter {
    FaceFoundationAdapter(Activity activity) {
        super(activity);
    }
}
