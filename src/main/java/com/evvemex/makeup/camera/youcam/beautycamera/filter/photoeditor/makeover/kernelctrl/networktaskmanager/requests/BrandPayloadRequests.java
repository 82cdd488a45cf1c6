/*
 * Builds a request that sends a payload string for a brand and email, with the common parameters,
 * and returns the reply body as plain text. Parameters are assembled only when the builder's get()
 * runs.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

/**
 * API for brand payload
 */
final class BrandPayloadRequests {

    static RequestBuilder createRequest(final String brandId, final String email, final String payload) {
        return () -> buildParams(brandId, email, payload);
    }

    private static UrlParser buildParams(String brandId, String email, String payload) {
        UrlParser urlParser = new UrlParser(YMKNetworkAPI.getBrandPayloadUrl());
        YMKNetworkAPI.addCommonParameters(urlParser);
        // All three values are added as given, with no empty or null check.
        urlParser.addParameter("brandId", brandId);
        urlParser.addParameter("email", email);
        urlParser.addParameter("payload", payload);
        return urlParser;
    }

    static ResponseConverter<String> stringResponse() {
        return new ResponseConverter.StringConverter();
    }
}
