package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.PayloadResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ResponseJsonFactory;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlParser;

public final class PayloadRequests {
    public static UrlProvider urlProvider(String brandId, String payloadID) {
        // The lambda captures both arguments and defers building the URL until the provider is
        // called.
        return () -> createRequest(brandId, payloadID);
    }

    private static UrlParser createRequest(String brandId, String payloadID) {
        // Unlike most requests here, this adds no common or base parameters. Only brandId and
        // payload are sent.
        UrlParser urlParser = new UrlParser(YMKNetworkAPI.getPayloadUrl());
        urlParser.addParameter("brandId", brandId);
        urlParser.addParameter("payload", payloadID);
        return urlParser;
    }

    public static ResponseConverter<PayloadResponse> responseConverter() {
        TypeToken<PayloadResponse> type = new TypeToken<PayloadResponse>() {};
        return new ResponseConverter.JsonConverter<>(ResponseJsonFactory.INSTANCE, type);
    }
}
