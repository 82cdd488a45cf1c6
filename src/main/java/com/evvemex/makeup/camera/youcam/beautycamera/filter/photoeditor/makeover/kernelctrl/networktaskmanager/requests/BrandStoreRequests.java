/*
 * Pairs a lazy request builder for the brand store endpoint with a Gson-based converter. The
 * builder's get() hands the captured brand and store IDs to a private helper that adds them to the
 * endpoint URL. The converter decodes the body into BrandStoreResponse through the shared
 * BaseResult.GSON instance.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandStoreResponse;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

public final class BrandStoreRequests {
    public static RequestBuilder brandStoreRequest(final String brandId, final String storeId) {
        return new RequestBuilder() {
            @Override
            public UrlParser get() {
                // Each get() call builds a new parser from the two captured IDs, so nothing
                // carries over between calls.
                return buildBrandStoreParams(brandId, storeId);
            }
        };
    }

    /**
     * Adds only the two IDs: no language, common or country parameters are sent with this request.
     */
    private static UrlParser buildBrandStoreParams(String brandId, String storeId) {
        UrlParser parser = new UrlParser(YMKNetworkAPI.getBrandStoreUrl());
        parser.addParam("brandId", brandId);
        parser.addParam("storeId", storeId);
        return parser;
    }

    public static ResponseConverter<BrandStoreResponse> brandStoreConverter() {
        // The empty anonymous TypeToken subclass keeps the BrandStoreResponse type available to
        // Gson at runtime. Using BaseResult.GSON means any settings on that shared instance apply
        // here too.
        return new ResponseConverter.GsonConverter<BrandStoreResponse>(BaseResult.GSON, new TypeToken<BrandStoreResponse>() {
        });
    }
}
