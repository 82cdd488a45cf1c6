/*
 * Builds a request to the API base URL carrying two caller strings and parses its reply into
 * TwoStringResponse; unlike the other builders here, the class and its factories are public and
 * the request comes back as a RequestBuilder.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.TwoStringResponse;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

import java.util.Objects;

/**
 * API keyed by two strings (NetworkRequests.TwoStringRequest). No service path names it: the request
 * goes to the API server with the two strings as "first" and "second".
 */
public final class TwoStringRequests {

    public static RequestBuilder createRequest(final String first, final String second) {
        return () -> buildParams(first, second);
    }

    /**
     * Common parameters come first, then the two strings; for example first "a" and second "b" add
     * first=a and second=b.
     */
    private static UrlParser buildParams(String first, String second) {
        UrlParser urlParser = new UrlParser(YMKNetworkAPI.getApiUrl());
        YMKNetworkAPI.addCommonParameters(urlParser);
        urlParser.addParameter("first", first);
        urlParser.addParameter("second", second);
        return urlParser;
    }

    public static ResponseConverter<TwoStringResponse> responseConverter() {
        return response -> {
            try {
                return new TwoStringResponse(response);
            } catch (Throwable throwable) {
                // Any Throwable from the TwoStringResponse constructor is rethrown unchecked,
                // passed through Objects.requireNonNull before the throw.
                throw Objects.requireNonNull(ExceptionUtils.unchecked(throwable));
            }
        };
    }
}
