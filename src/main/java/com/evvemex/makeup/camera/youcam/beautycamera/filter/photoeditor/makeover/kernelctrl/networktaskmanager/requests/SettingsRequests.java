/*
 * Supplies a lazily built app-settings URL and a converter that parses the body into
 * AppSettingsResponse.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AppSettingsResponse;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.UrlParser;

/**
 * URL and parser of the app settings call of the settings service.
 */
final class SettingsRequests {

    private SettingsRequests() {
    }

    /**
     * Device parameters are added after the common ones, and unlike NoticeRequests and
     * VendorRequests no lang parameter is sent.
     */
    static UrlProvider createRequest() {
        return () -> {
            UrlParser parser = new UrlParser(YMKNetworkAPI.getSettingsUrl());
            YMKNetworkAPI.addCommonParameters(parser);
            YMKNetworkAPI.addDeviceParams(parser);
            return parser;
        };
    }

    /**
     * As a BaseResponse, a null body throws IOException, non-object JSON throws JSONException and
     * a missing status reads as OK; the throws are rethrown unchecked.
     */
    static ResponseConverter<AppSettingsResponse> responseConverter() {
        return body -> {
            try {
                return new AppSettingsResponse(body);
            } catch (Throwable t) {
                throw ExceptionUtils.unchecked(t);
            }
        };
    }
}
