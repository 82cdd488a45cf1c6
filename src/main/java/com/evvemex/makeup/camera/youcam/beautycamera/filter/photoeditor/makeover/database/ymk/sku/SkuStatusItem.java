package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku;

import org.json.JSONObject;

/** One SKU of the server's SKU status list: its guid and when it last changed. */
public class SkuStatusItem {
    private final String skuGuid;
    private final long lastModified;

    public SkuStatusItem(JSONObject json) {
        skuGuid = json.optString("skuGUID");
        lastModified = json.optLong("lastModified");
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    public long getLastModified() {
        return lastModified;
    }
}
