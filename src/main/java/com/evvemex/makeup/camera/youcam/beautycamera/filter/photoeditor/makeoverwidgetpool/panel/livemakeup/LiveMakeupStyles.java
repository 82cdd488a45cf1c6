package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import com.pf.ymk.model.BeautyMode;

import java.util.List;

/** The live camera's built-in styles of a beauty mode (eyelashes): a style is a built-in pattern, named by its guid. */
public final class LiveMakeupStyles {
    private LiveMakeupStyles() {
    }

    public static List<String> getStyleNames(BeautyMode mode) {
        return LivePatterns.getPatternIds(mode);
    }
}
