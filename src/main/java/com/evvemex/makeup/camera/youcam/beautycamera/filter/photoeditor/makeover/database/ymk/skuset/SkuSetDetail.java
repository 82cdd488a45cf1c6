package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.GsonModel;

/**
 * One item of a stored SKU set: the SKU and the SKU item it takes (the set item's "items" entry).
 */
@GsonModel
public final class SkuSetDetail {
    @SerializedName("sku_guid")
    private String skuGuid = "";
    @SerializedName("item_guid")
    private String itemGuid = "";

    public String getSkuGuid() {
        return skuGuid;
    }

    public String getSkuItemGuid() {
        return itemGuid;
    }
}
