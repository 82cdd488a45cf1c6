/*
 * Builds the item detail request for one item id and parses the JSON reply into a
 * BrandListResponse using JsonDefaults.GSON. Language, common parameters and country are gathered
 * in buildParams, which the lambda from createRequest runs only when the request is fetched.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.google.gson.reflect.TypeToken;
import com.pf.common.json.JsonDefaults;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

/**
 * API for get item detail view
 */
public final class ItemDetailRequests {

    public static RequestBuilder createRequest(final String itemId) {
        return () -> buildParams(itemId);
    }

    private static UrlParser buildParams(String itemId) {
        UrlParser urlParser = new UrlParser(YMKNetworkAPI.getItemDetailUrl());
        YMKNetworkAPI.addCommonParameters(urlParser);
        // save the param data
        urlParser.addParameter("lang", Value.getLanguage());
        // The item id is sent as given under id, without an empty check.
        urlParser.addParameter("id", itemId);
        CountrySettings.appendCountry(urlParser, "country");
        return urlParser;
    }

    public static ResponseConverter<BrandListResponse> responseConverter() {
        return new ResponseConverter.JsonConverter<>(JsonDefaults.GSON, new TypeToken<BrandListResponse>(){});
    }
}
