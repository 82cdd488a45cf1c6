package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku;

import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.pf.ymk.model.ItemSubType;

/**
 * Shows or hides the SKU panel's two intensity seek bars together; either bar may be absent.
 */
final class SkuSliderController {
    private final SeekBarUnit first, second;

    SkuSliderController(SeekBarUnit first, SeekBarUnit second) {
        this.first = first;
        this.second = second;
    }

    void setVisible(boolean visible) {
        for (SeekBarUnit bar : new SeekBarUnit[]{first, second}) {
            if (bar != null) bar.setUnitVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the bars at the given values; both bars serve every sub type the panel edits. */
    void show(ItemSubType subType, int firstValue, int secondValue) {
        if (first != null) first.setProgress(firstValue);
        if (second != null) second.setProgress(secondValue);
        setVisible(true);
    }
}
