/*
 * Pairs a vendors request with its Gson converter. Each call to get on the builder starts from the
 * vendors endpoint, adds the common parameters, and lets CountrySettings append the country under
 * the "country" key. countryResponseParser turns the body into a VendorsResponse through the
 * shared BaseResult Gson instance. Both methods are package-private, so only code in this package
 * can use them.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.VendorsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

public final class CountryRequests {

    static RequestBuilder countryRequest() {
        return new RequestBuilder() {
            @Override
            public UrlParser get() {
                UrlParser parser = new UrlParser(YMKNetworkAPI.getVendorsUrl());
                YMKNetworkAPI.addCommonParameters(parser);
                CountrySettings.appendCountry(parser, "country");
                return parser;
            }
        };
    }

    static ResponseConverter<VendorsResponse> countryResponseParser() {
        // The anonymous TypeToken subclass keeps the generic target type available to Gson at
        // runtime.
        return new ResponseConverter.GsonConverter<>(BaseResult.GSON,
                new TypeToken<VendorsResponse>() {
                });
    }
}
