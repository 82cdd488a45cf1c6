/*
 * Builds two requests against the same payload URL: a read of one payload for a brand, and a send
 * of a payload value together with an environment. Both are lambdas that rebuild the URL from the
 * captured arguments each time they are called. The brand read is parsed into a PayloadResponse
 * via ResponseJsonFactory. The send reply uses the BaseResponse converter shared with
 * ZipUploadRequests.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.PayloadResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ResponseJsonFactory;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlParser;

/**
 * API for sending a payload with its environment, and for reading a brand's payload.
 */
public final class PayloadRequests {
    public static UrlProvider urlProvider(String brandId, String payloadID) {
        return () -> createBrandRequest(brandId, payloadID);
    }

    private static UrlParser createBrandRequest(String brandId, String payloadID) {
        UrlParser urlParser = new UrlParser(YMKNetworkAPI.getPayloadUrl());
        urlParser.addParameter("brandId", brandId);
        // The payload parameter name is shared with buildParams, where it carries secretKey
        // instead of an id, so the two requests differ only in sending brandId versus env.
        urlParser.addParameter("payload", payloadID);
        return urlParser;
    }

    public static ResponseConverter<PayloadResponse> payloadResponseConverter() {
        TypeToken<PayloadResponse> type = new TypeToken<PayloadResponse>() {};
        return new ResponseConverter.JsonConverter<>(ResponseJsonFactory.INSTANCE, type);
    }

    /**
     * Returns a RequestBuilder rather than a UrlProvider, unlike the brand read above; nothing is
     * built until the builder is invoked.
     */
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

    /** The plain BaseResponse converter, ZipUploadRequests' one. */
    public static ResponseConverter<BaseResponse> responseConverter() {
        return ZipUploadRequests.responseConverter();
    }
}
