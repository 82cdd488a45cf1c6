/*
 * Builds the ad-unit fetch request and turns its raw response text into an AdUnitResponse.
 * createRequest returns a RequestBuilder whose get() assembles the query each time it runs, so the
 * common parameters and country are read then, not when the builder is made.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AdUnitResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

import java.util.Objects;

/**
 * API for Ad Unit
 */
final class AdUnitRequests {

    static RequestBuilder createRequest(final Iterable<String> adUnitIds, final boolean saveAdUnitIdsJson) {
        return new RequestBuilder() {
            @Override
            public UrlParser get() {
                UrlParser urlParser = new UrlParser(YMKNetworkAPI.getAdUnitUrl());
                YMKNetworkAPI.addCommonParameters(urlParser);
                // Adds one adUnitIDs parameter per id under the same repeated key; an empty
                // iterable sends none. The iterable is walked on every get() call, so it must
                // still be readable at that time.
                for (String adUnitId : adUnitIds) {
                    urlParser.addParameter("adUnitIDs", adUnitId);
                }
                urlParser.addParameter("contentVer", Double.valueOf(4.0));
                if (saveAdUnitIdsJson) {
                    CountrySettings.appendCountry(urlParser, "country");
                }
                return urlParser;
            }
        };
    }

    static ResponseConverter<AdUnitResponse> responseConverter() {
        return new ResponseConverter() {
            @Override
            public AdUnitResponse convert(String s) {
                try {
                    return new AdUnitResponse(s);
                } catch (Throwable throwable) {
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(throwable));
                }
            }
        };
    }

}
