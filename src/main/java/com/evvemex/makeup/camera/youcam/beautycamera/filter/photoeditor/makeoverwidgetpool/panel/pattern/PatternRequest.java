package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.pattern;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.pattern.PatternPaletteTable;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.google.common.collect.ImmutableList;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

/**
 * A query for the pattern ids a SKU panel lists: those of the chosen palette, or of the SKU when no
 * palette is chosen, on the given layer types.
 */
public final class PatternRequest {
    private final BeautyMode beautyMode;
    private final SkuUnit.Palette palette;
    private final SkuMetadata sku;
    private final List<Integer> layerTypeIds;

    private PatternRequest(BeautyMode beautyMode, SkuUnit.Palette palette, SkuMetadata sku, List<Integer> layerTypeIds) {
        this.beautyMode = beautyMode;
        this.palette = palette;
        this.sku = sku;
        this.layerTypeIds = layerTypeIds;
    }

    public static PatternRequest create(BeautyMode beautyMode, SkuUnit.Palette palette, SkuMetadata sku, List<Integer> layerTypeIds) {
        return new PatternRequest(beautyMode, palette, sku, layerTypeIds);
    }

    public boolean isFromPalette() {
        return palette != SkuUnit.Palette.NONE;
    }

    /** Every pattern id, whatever texture it supports. */
    public List<String> getAllPatternIds() {
        return query(null);
    }

    /** With 3D support the ids of ALL and THREE_D textures; without it no texture filter. */
    public List<String> getPatternIds(boolean supportsThreeD) {
        return query(supportsThreeD
                ? ImmutableList.of(YMKPrimitiveData.TextureSupportedMode.ALL, YMKPrimitiveData.TextureSupportedMode.THREE_D)
                : null);
    }

    private List<String> query(ImmutableList<YMKPrimitiveData.TextureSupportedMode> textureModes) {
        return new ArrayList<>(PatternPaletteTable.queryPatternIds(AppContextHolder.getContext(),
                isFromPalette() ? palette.getId() : "", isFromPalette() || sku == null ? "" : sku.getGuid(),
                beautyMode, layerTypeIds, textureModes));
    }
}
