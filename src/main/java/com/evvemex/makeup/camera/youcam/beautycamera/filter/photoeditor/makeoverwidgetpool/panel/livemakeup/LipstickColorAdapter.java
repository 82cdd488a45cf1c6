/*
 * Binds lipstick colour cells, drawing them with a palette colour and a gloss overlay while the
 * holographic lipstick type is selected, and handing off to ItemAdapter otherwise. setLipstickType
 * only stores the type, and bindItem reads it on each bind, so the owner must refresh the list
 * after a change. Palette lookups go through a per-adapter LoadingCache keyed by colour key, and
 * any lookup failure becomes the EMPTY palette and the default colour.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ActivityImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pf.common.utility.StringUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

final class LipstickColorAdapter extends ItemAdapter {
    /**
     * Filled on the first request for each key through loadPalette; no size limit or expiry is
     * set.
     */
    private final LoadingCache<String, YmkDatabase.PaletteInfos.PaletteInfo> paletteCache = CacheBuilder.newBuilder()
            .build(CacheLoader.from(LipstickColorAdapter::loadPalette));
    /**
     * Starts at NONE, so cells take the plain ItemAdapter path until a type is set.
     */
    private YMKPrimitiveData.LipstickType selectedType = YMKPrimitiveData.LipstickType.NONE;

    LipstickColorAdapter(Context context, BeautyMode beautyMode) {
        super(context, beautyMode);
    }

    /**
     * Always queries under the holographic type's name, because only holographic cells use this
     * cache.
     */
    private static YmkDatabase.PaletteInfos.PaletteInfo loadPalette(String colorKey) {
        return PanelDataCenter.getPaletteInfo(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getName(), colorKey);
    }

    void setLipstickType(YMKPrimitiveData.LipstickType selectedType) {
        this.selectedType = selectedType;
    }

    @Override
    protected void bindItem(ColorSelectItemView view, int position) {
        String colorKey = this.getItemKey(position);
        // Holographic items show the palette color with a gloss overlay.
        if (YMKPrimitiveData.LipstickType.HOLOGRAPHIC == this.selectedType && !StringUtils.isEmpty(colorKey)) {
            YmkDatabase.PaletteInfos.PaletteInfo paletteInfo = getCachedPalette(colorKey, this.paletteCache);
            // EMPTY is compared by identity; getCachedPalette returns that same instance on
            // failure, so a failed load yields DEFAULT_COLOR.
            int color = paletteInfo != YmkDatabase.PaletteInfos.EMPTY
                    ? paletteInfo.getColor()
                    : YMKPrimitiveData.DEFAULT_COLOR;

            view.setMaskBitmap(
                    this.maskBitmap, color);

            // The gloss bitmap is taken from the loader's cache only; when it is not cached,
            // showGloss gets null.
            BitmapDrawable drawable = ActivityImageLoader.getForView(view)
                    .getCachedDrawable(YMKPrimitiveData.getGlossMaskId());
            view.showGloss(
                    null != drawable ? drawable.getBitmap() : null);
        } else {
            view.hideGloss();
            super.bindItem(view, position);
        }
    }

    /**
     * Position 0 has no key, and later positions are shifted by one, so position 3 reads
     * itemKeys.get(2). A null key list also gives null, which sends bindItem down the plain path.
     */
    private String getItemKey(int position) {
        return null != this.itemKeys && 0 < position ? this.itemKeys.get(position - 1) : null;
    }

    private static YmkDatabase.PaletteInfos.PaletteInfo getCachedPalette(String colorKey,
                                                                         LoadingCache<String, YmkDatabase.PaletteInfos.PaletteInfo> cache) {
        try {
            return cache.get(colorKey);
        } catch (Throwable e) {
            return YmkDatabase.PaletteInfos.EMPTY;
        }
    }
}
