package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

/** The live camera's built-in patterns of a beauty mode (those a local SKU offers). */
public final class LivePatterns {
    private LivePatterns() {
    }

    public static List<String> getPatternIds(BeautyMode mode) {
        return PanelDataCenter.getPatternIdsBySource(mode, YMKPrimitiveData.SourceType.DEFAULT);
    }
}
