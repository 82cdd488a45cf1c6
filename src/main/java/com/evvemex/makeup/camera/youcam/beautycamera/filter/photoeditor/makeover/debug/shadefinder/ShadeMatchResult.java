package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.shadefinder;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ShadeFinderUtils;

/** A shade the shade finder proposes: the SKU item and how it relates to the best match. */
public final class ShadeMatchResult {
    private final String skuGuid;
    private final String skuItemGuid;
    private final ShadeFinderUtils.ShadeFinderCategory category;

    public ShadeMatchResult(String skuGuid, String skuItemGuid, ShadeFinderUtils.ShadeFinderCategory category) {
        this.skuGuid = skuGuid;
        this.skuItemGuid = skuItemGuid;
        this.category = category;
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    public String getSkuItemGuid() {
        return skuItemGuid;
    }

    public ShadeFinderUtils.ShadeFinderCategory getCategory() {
        return category;
    }
}
