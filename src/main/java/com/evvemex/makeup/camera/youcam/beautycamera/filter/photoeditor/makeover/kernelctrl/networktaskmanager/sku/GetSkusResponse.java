/*
 * Parses an SKU-by-GUID reply into SkuInfo objects, each paired with SkuMetadata built for the
 * given locale. BaseResponse parses the body first and exposes status and json; a non-OK status
 * yields an empty collection without reading json any further. getSkuMetadata offers the same
 * entries projected to their metadata.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.sku;

import androidx.annotation.NonNull;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuInfo;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSkusResponse extends BaseResponse {
    private final Collection<SkuInfo> skus;

    GetSkusResponse(final String rpsData, @NonNull final String locale) throws IOException, JSONException {
        super(rpsData);

        // A non-OK status leaves skus empty instead of failing, so only status tells an error
        // apart from a genuinely empty result.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            skus = Collections.emptyList();
            return;
        }

        // A missing skus array throws JSONException out of the constructor; only failures in
        // individual entries below are tolerated.
        JSONArray skusArray = json.getJSONArray("skus");
        int length = skusArray.length();
        skus = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            try {
                JSONObject sku = skusArray.getJSONObject(i);
                SkuMetadata skuM = new SkuMetadata(sku, locale);
                SkuInfo skuInfo = new SkuInfo(sku, skuM);
                skus.add(skuInfo);
            } catch (Throwable tr) {
                Log.error("GetSkusResponse", "", tr);
            }
        }
    }

    public Collection<SkuMetadata> getSkuMetadata() {
        // Collections2.transform returns a live view, so getMetadata is called again on each
        // access and no separate list is stored.
        return Collections2.transform(skus, new Function<SkuInfo, SkuMetadata>() {
            @Override
            public SkuMetadata apply(SkuInfo sku) {
                return toMetadata(sku);
            }
        });
    }

    @NonNull
    private static SkuMetadata toMetadata(SkuInfo sku) {
        return sku.getMetadata();
    }

    public Collection<SkuInfo> getSkus() {
        return skus;
    }

}
