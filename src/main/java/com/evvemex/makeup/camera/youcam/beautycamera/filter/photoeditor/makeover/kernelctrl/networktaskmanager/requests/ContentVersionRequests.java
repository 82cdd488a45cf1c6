/*
 * Builds the makeup collection version request and the converter for its reply. urlProvider hands
 * out a reference to createRequest, so the URL and its query are put together anew each time the
 * provider is asked, using the language and country current at that moment. responseConverter
 * turns the JSON reply into a ContentVersionResponse through ResponseJsonFactory.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ContentVersionResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ResponseJsonFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlParser;

public final class ContentVersionRequests {
    public static UrlProvider urlProvider() {
        return ContentVersionRequests::createRequest;
    }

    private static UrlParser createRequest() {
        UrlParser urlParser = new UrlParser(YMKNetworkAPI.getMakeupCollectionUrl());
        YMKNetworkAPI.addVersionParams(urlParser, Value.VersionType.MAKEUP_COLLECTION);
        urlParser.addParameter("lang", Value.getLanguage());
        // The content version is fixed at 4.0 here, unlike the category request, which sends
        // TemplateUtils.VERSION.
        urlParser.addParameter("contentver", "4.0");
        CountrySettings.appendCountry(urlParser, "country");
        return urlParser;
    }

    public static ResponseConverter<ContentVersionResponse> responseConverter() {
        // The anonymous TypeToken subclass keeps the generic type ContentVersionResponse at run
        // time, so the JSON converter knows which class to build.
        TypeToken<ContentVersionResponse> type = new TypeToken<ContentVersionResponse>() {};
        return new ResponseConverter.JsonConverter<>(ResponseJsonFactory.INSTANCE, type);
    }
}
