package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import android.content.Context;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

/**
 * The live hair dye's colour list: the "no colour" cell, then the mode's palettes that hold the
 * given number of colours (one or two), each shown by its first colour.
 */
final class HairDyeAdapter extends ItemAdapter {
    private final int colorCount;
    private final List<YMKPrimitiveData.ColorPrimitive> primitives;

    HairDyeAdapter(Context context, BeautyMode beautyMode, int colorCount) {
        super(context, beautyMode);
        this.colorCount = colorCount;
        primitives = PanelDataCenter.getColorPrimitives(beautyMode, colorCount);
        itemKeys.clear();
        colors.clear();
        for (YMKPrimitiveData.ColorPrimitive primitive : primitives) {
            itemKeys.add(primitive.getKey());
            colors.add(primitive.getColors().isEmpty() ? null : primitive.getColors().get(0));
        }
    }

    int getColorCount() {
        return colorCount;
    }

    /** The palette of the selected cell; NONE for the "no colour" cell. */
    YMKPrimitiveData.ColorPrimitive getSelectedPrimitive() {
        int index = getSelectedIndex() - 1;
        return 0 <= index && index < primitives.size() ? primitives.get(index) : YMKPrimitiveData.ColorPrimitive.NONE;
    }

    List<YMKPrimitiveData.DetectedColor> getPrimitiveColors(YMKPrimitiveData.ColorPrimitive primitive) {
        return primitive.getColors();
    }

    /** The cell of the palette, or -1. */
    int indexOfKey(String paletteKey) {
        int index = itemKeys.indexOf(paletteKey);
        return index < 0 ? -1 : index + 1;
    }

    /** Frees the cells' mask bitmap once the panel is gone. */
    void release() {
        maskBitmap.recycle();
    }
}
