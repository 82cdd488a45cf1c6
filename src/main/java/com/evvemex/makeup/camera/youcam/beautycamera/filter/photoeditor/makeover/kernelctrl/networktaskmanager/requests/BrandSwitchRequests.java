/*
 * Builds the request that switches an account from one brand to another, and parses the JSON reply
 * into an AccountStatusResponse with JsonDefaults.GSON. The lambda from createRequest calls
 * buildParams when the request is fetched, so language and country are read at that point.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AccountStatusResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.google.gson.reflect.TypeToken;
import com.pf.common.json.JsonDefaults;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

/**
 * API for switching from one brand to another
 */
public final class BrandSwitchRequests {

    public static RequestBuilder createRequest(final String srcBrandId, final String targetBrandId) {
        return () -> buildParams(srcBrandId, targetBrandId);
    }

    /**
     * @param srcBrandId the source brand id
     * @param targetBrandId the target brand id
     */
    private static UrlParser buildParams(String srcBrandId, String targetBrandId) {
        UrlParser urlParser = new UrlParser(YMKNetworkAPI.getBrandSwitchUrl());
        YMKNetworkAPI.addCommonParameters(urlParser);
        // save the param data
        urlParser.addParameter("lang", Value.getLanguage());
        // The source brand goes under brandId and the target under switchBrandId; swapping the
        // arguments would request the opposite switch.
        urlParser.addParameter("brandId", srcBrandId);
        urlParser.addParameter("switchBrandId", targetBrandId);
        CountrySettings.appendCountry(urlParser, "country");
        return urlParser;
    }

    public static ResponseConverter<AccountStatusResponse> responseConverter() {
        return new ResponseConverter.JsonConverter<>(JsonDefaults.GSON, new TypeToken<AccountStatusResponse>(){});
    }
}
