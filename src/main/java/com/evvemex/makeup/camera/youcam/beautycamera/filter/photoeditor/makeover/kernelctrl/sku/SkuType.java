package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

/** The kind of eyelash SKU an edit holds: PRESET eyelashes (fixed colours), CUSTOM mascara (colours picked), NONE without one. */
public enum SkuType {
    NONE(ItemSubType.NONE),
    PRESET(ItemSubType.EYELASHES),
    CUSTOM(ItemSubType.MASCARA);

    private final ItemSubType subType;

    SkuType(ItemSubType subType) {
        this.subType = subType;
    }

    public String getSubTypeName() {
        return subType.getName();
    }

    /** The feature the SKU belongs to, as SKU feature types are named. */
    public String getFeatureName() {
        return BeautyMode.EYE_LASHES.getFeatureType().toString();
    }

    public static boolean isBlank(SkuType type) {
        return type == null || type == NONE;
    }
}
