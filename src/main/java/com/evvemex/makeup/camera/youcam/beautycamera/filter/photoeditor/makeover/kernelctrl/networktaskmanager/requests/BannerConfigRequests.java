/*
 * Builds the banner request and its parser. The builder makes a new UrlParser on the banner
 * address each time it runs, and the converter turns the body into a BannerConfigResponse.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BannerConfigResponse;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.UrlParser;

import java.util.Objects;

/** The banner service's configuration: the banner address with the common parameters only (no ad units). */
public final class BannerConfigRequests {
    private BannerConfigRequests() {
    }

    public static RequestBuilder createRequest() {
        // The URL is built on each call, so the current server choice and app version apply.
        return () -> {
            UrlParser urlParser = new UrlParser(YMKNetworkAPI.getBannerUrl());
            YMKNetworkAPI.addCommonParameters(urlParser);
            return urlParser;
        };
    }

    public static ResponseConverter<BannerConfigResponse> responseConverter() {
        return body -> {
            try {
                return new BannerConfigResponse(body);
            } catch (Throwable e) {
                // Any failure, checked or not, is rethrown unchecked; requireNonNull turns a null
                // from ExceptionUtils.unchecked into a NullPointerException at this point.
                throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
            }
        };
    }
}
