/*
 * Gson target for the SKU tree reply: a list of GUID entries, each with its last-modified time.
 * Both classes carry @Keep and are populated by Gson through reflection after their no-argument
 * constructors run.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.sku;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult;
import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.Keep;

import java.util.Collections;
import java.util.List;

@Keep
public class SkuGuidListResponse extends BaseResult {
    /**
     * Stays an empty list when the reply has no skus field, so getSkus does not return null in
     * that case.
     */
    private final List<SkuGuidEntry> skus = Collections.emptyList();
    private final String message;

    SkuGuidListResponse() {
        message = "";
    }

    public List<SkuGuidEntry> getSkus() {
        return skus;
    }

    @Keep
    public static final class SkuGuidEntry {
        private final long lastModified;
        @SerializedName("skuGUID")
        private final String skuGuid;

        // Assigned here rather than inline so the values Gson sets are not replaced by constants.
        SkuGuidEntry() {
            // -1 and the empty GUID remain only when the reply omits those fields.
            lastModified = -1;
            skuGuid = "";
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public long getLastModified() {
            return lastModified;
        }
    }
}
