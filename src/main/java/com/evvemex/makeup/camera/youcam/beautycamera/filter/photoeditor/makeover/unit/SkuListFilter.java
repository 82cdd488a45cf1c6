package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.pf.ymk.model.BeautyMode;

import java.util.List;

/** The "Perfect" vendor's pattern list filtered to the mode's built-in items (see BuiltInItems). */
public final class SkuListFilter {

    private SkuListFilter() {
    }

    public static List<SkuUnit.Pattern2> filter(BeautyMode mode, List<?> patterns) {
        return BuiltInItems.filter(mode, patterns);
    }
}
