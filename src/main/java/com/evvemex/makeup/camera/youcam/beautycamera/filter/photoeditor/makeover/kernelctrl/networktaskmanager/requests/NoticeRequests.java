/*
 * Supplies a lazily built notice URL with the common parameters and the current language, and a
 * converter from reply body to NoticeRequest.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NoticeRequest;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.UrlParser;

/**
 * URL and parser of the status (notice) service.
 */
final class NoticeRequests {

    private NoticeRequests() {
    }

    /**
     * The language is read each time the provider is invoked, so a language change between
     * creating and sending the request is picked up.
     */
    static UrlProvider createRequest() {
        return () -> {
            UrlParser parser = new UrlParser(YMKNetworkAPI.getNoticeUrl());
            YMKNetworkAPI.addCommonParameters(parser);
            parser.addParameter("lang", Value.getLanguage());
            return parser;
        };
    }

    /**
     * Failures of the NoticeRequest constructor are rethrown unchecked rather than returned.
     */
    static ResponseConverter<NoticeRequest> responseConverter() {
        return body -> {
            try {
                return new NoticeRequest(body);
            } catch (Throwable t) {
                throw ExceptionUtils.unchecked(t);
            }
        };
    }
}
