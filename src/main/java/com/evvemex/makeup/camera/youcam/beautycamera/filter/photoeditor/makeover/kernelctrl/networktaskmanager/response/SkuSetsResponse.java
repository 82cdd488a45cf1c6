/*
 * Gson model for a list of SKU sets. Each set has a guid, read into skuSetId, a type and a
 * last-modified value. getResult wraps the list as read-only and returns an empty list if Gson set
 * the field to null.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.GsonModel;

import java.util.Collections;
import java.util.List;

@GsonModel
public final class SkuSetsResponse extends BaseResult {

    private final List<SkuSet2> result = Collections.emptyList();


    public List<SkuSet2> getResult() {
        return result != null ? Collections.unmodifiableList(result) : Collections.<SkuSet2>emptyList();
    }

    @GsonModel
    public static final class SkuSet2 {
        @SerializedName("guid")
        public final String skuSetId;
        public final String type;
        public final Long lastModified;
        SkuSet2() {
            skuSetId = "";
            type = "";
            lastModified = 0L;
        }
    }
}
