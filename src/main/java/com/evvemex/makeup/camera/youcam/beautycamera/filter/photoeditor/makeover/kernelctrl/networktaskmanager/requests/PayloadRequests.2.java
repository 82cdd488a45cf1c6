package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.torletro.uma.internal.Exceptions;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResponse;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

import java.util.Objects;

/**
 * API for sending a payload with its environment
 */
public final class PayloadRequests {

    public static RequestBuilder createRequest(final String secretKey, final String env) {
        return () -> buildParams(secretKey, env);
    }

    private static UrlParser buildParams(String secretKey, String env) {
        UrlParser urlParser = new UrlParser(YMKNetworkAPI.getPayloadUrl());
        // save the param data
        urlParser.addParameter("payload", secretKey);
        urlParser.addParameter("env", env);
        return urlParser;
    }

    public static ResponseConverter<BaseResponse> responseConverter() {
        return response -> {
            try {
                return new BaseResponse(response);
            } catch (Throwable throwable) {
                throw Objects.requireNonNull(Exceptions.unchecked(throwable));
            }
        };
    }
}
