package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.pattern;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/** The patterns a SKU panel lists, from the pattern-palette links of the makeup database. */
public final class PatternPaletteTable {
    private PatternPaletteTable() {
    }

    /**
     * The palette's patterns when a palette is given; else the SKU's patterns of the feature (else all of the
     * feature's); only those of the texture modes (null: any). The stored patterns carry no layer type, so
     * layerTypeIds selects nothing here.
     */
    public static List<String> queryPatternIds(Context context, String paletteGuid, String skuGuid, BeautyMode beautyMode,
                                               List<Integer> layerTypeIds, Collection<YMKPrimitiveData.TextureSupportedMode> textureModes) {
        if (!TextUtils.isEmpty(paletteGuid)) {
            return YmkDatabase.YmkColorQuery.getPatternGuidsByPalette(AppContextHolder.getReadableDatabase(), paletteGuid, null, textureModes);
        }
        List<String> guids = new ArrayList<>();
        // The built-in SKU's patterns are the app's own and the downloaded ones, which name no SKU; those of the store's
        // makeup collections and the premium ones for a premium user only, as the blush's built-in list.
        Collection<YMKPrimitiveData.SourceType> builtInSources = IAPInfo.getInstance().isPremium()
                ? EnumSet.of(YMKPrimitiveData.SourceType.DEFAULT, YMKPrimitiveData.SourceType.DOWNLOAD,
                YMKPrimitiveData.SourceType.MAKEUP_COLLECTION, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM)
                : EnumSet.of(YMKPrimitiveData.SourceType.DEFAULT, YMKPrimitiveData.SourceType.DOWNLOAD);
        try (Cursor cursor = AppContextHolder.getReadableDatabase().rawQuery("SELECT Guid FROM Pattern WHERE BeautyMode = ? ORDER BY rowid",
                new String[]{beautyMode.name()})) {
            while (cursor.moveToNext()) {
                YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPattern(cursor.getString(0));
                if ((TextUtils.isEmpty(skuGuid) || skuGuid.equals(pattern.getSkuGuid())
                        || SkuManager2.isPerfectSkuId(skuGuid) && TextUtils.isEmpty(pattern.getSkuGuid())
                        && builtInSources.contains(pattern.getSourceType()))
                        && (textureModes == null || textureModes.contains(pattern.getTextureSupportedMode()))) {
                    guids.add(cursor.getString(0));
                }
            }
        }
        return guids;
    }
}
