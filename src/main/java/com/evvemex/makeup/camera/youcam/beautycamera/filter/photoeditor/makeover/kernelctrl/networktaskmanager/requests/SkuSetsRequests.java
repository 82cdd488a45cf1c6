/*
 * Builds the request for the whole SKU set tree, which takes no caller arguments, and a Gson
 * converter that maps the reply onto SkuSetsResponse. Everything in the URL is read when the
 * provider's get() runs, so the country and common parameters reflect the state at the time the
 * request is sent.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import androidx.annotation.NonNull;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.SkuSetsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.IdListUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlParser;

public final class SkuSetsRequests {

    @NonNull
    public static UrlProvider createRequest() {
        return new UrlProvider() {
            @Override
            public UrlParser get() {
                return buildUrl();
            }
        };
    }

    @NonNull
    private static UrlParser buildUrl() {
        UrlParser urlParser = new UrlParser(YMKNetworkAPI.getSkuSetTreeUrl());
        YMKNetworkAPI.addCommonParameters(urlParser);
        urlParser.addParam("contentver", 2.0f);
        // The type list holds only SkuSet and goes through IdListUtils.join, the same helper the
        // GUID lists use.
        urlParser.addParam("type", IdListUtils.join(Lists.newArrayList("SkuSet")));
        CountrySettings.appendCountry(urlParser, "country");
        return urlParser;
    }

    @NonNull
    public static ResponseConverter<SkuSetsResponse> responseConverter() {
        return new ResponseConverter.GsonConverter<>(
                BaseResult.GSON,
                new TypeToken<SkuSetsResponse>() {}
        );
    }

}
