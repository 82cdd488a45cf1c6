package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.shadefinder;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.pf.ymk.model.YMKPrimitiveData;

/**
 * One shade the shade finder matches against: a SKU's palette colour, with the rank (order) and
 * colour distance (delta E) the matching gives it. Order starts as the sample's index.
 */
public final class PaletteSample {
    private final SkuMetadata sku;
    private final YMKPrimitiveData.ColorPrimitive palette;
    private final int color;
    private int order;
    private float deltaE;

    public PaletteSample(SkuMetadata sku, YMKPrimitiveData.ColorPrimitive palette, int index, int color) {
        this.sku = sku;
        this.palette = palette;
        this.color = color;
        this.order = index;
    }

    public int getColor() {
        return color;
    }

    public String getSkuGuid() {
        return sku.getGuid();
    }

    public String getSkuItemGuid() {
        return palette.getGuid();
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public float getDeltaE() {
        return deltaE;
    }

    public void setDeltaE(float deltaE) {
        this.deltaE = deltaE;
    }

    @Override
    public String toString() {
        return getSkuItemGuid() + "#" + order + " dE=" + deltaE;
    }
}
