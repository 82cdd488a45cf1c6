/*
 * Builds the request and the response converter for fetching ad units. adUnitsRequest returns a
 * RequestBuilder whose URL is built only when get runs: the ad-units endpoint, then the common
 * parameters, then one adUnitIDs parameter per id. adsResponseParser decodes the body into an
 * AdUnitsResponse using the shared BaseResult Gson instance.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AdUnitsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

public final class AdUnitsRequests {

    public static RequestBuilder adUnitsRequest(final Iterable<String> adUnitIds) {
        // The lambda captures the iterable itself, so the ids are read each time get runs, not
        // when this method is called.
        return () -> buildAdUnitsRequest(adUnitIds);
    }

    private static UrlParser buildAdUnitsRequest(Iterable<String> adUnitIds) {
        UrlParser parser = new UrlParser(YMKNetworkAPI.getAdUnitsUrl());
        YMKNetworkAPI.addCommonParameters(parser);
        // addParameter is called once per id, in iteration order. An empty iterable adds no
        // adUnitIDs parameter at all.
        for (String adUnitId : adUnitIds) {
            parser.addParameter("adUnitIDs", adUnitId);
        }
        return parser;
    }

    public static ResponseConverter<AdUnitsResponse> adsResponseParser() {
        return new ResponseConverter.GsonConverter<>(BaseResult.GSON,
                new TypeToken<AdUnitsResponse>() {
                });
    }

}
