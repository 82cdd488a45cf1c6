/*
 * Builds the brand activation request from brand, device and advertising ids plus the device maker
 * and model, and parses the reply into a BrandActivationResponse. createRequest defers parameter
 * building until the builder is invoked, and no common parameters are added.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import android.os.Build;

import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.EncryptUtils;
import com.pf.common.utility.UrlParser;

import java.util.Objects;

/**
 * API for brand activation
 */
public final class BrandActivationRequests {

    public static RequestBuilder createRequest(final String brandId, final String deviceId, final String advertisingId) {
        return () -> buildParams(brandId, deviceId, advertisingId);
    }

    /**
     * @param brandId brand id
     * @param deviceId device id
     * @param advertisingId advertising id, sent encoded
     */
    private static UrlParser buildParams(String brandId, String deviceId, String advertisingId) {
        UrlParser urlParser = new UrlParser(YMKNetworkAPI.getBrandActivationUrl());
        // save the param data
        urlParser.addParameter("brandId", brandId);
        urlParser.addParameter("deviceId", deviceId);
        // The advertising id is sent as the output of EncryptUtils.encrypt, not as given.
        urlParser.addParameter("advertisingid", EncryptUtils.encrypt(advertisingId));
        // Build.MANUFACTURER and Build.MODEL are read at build time from the device the app runs
        // on.
        urlParser.addParameter("vendorName", Build.MANUFACTURER);
        urlParser.addParameter("modelName", Build.MODEL);
        urlParser.addParameter("decrypt", Boolean.valueOf(true));
        return urlParser;
    }

    public static ResponseConverter<BrandActivationResponse> responseConverter() {
        return response -> {
            try {
                return new BrandActivationResponse(response);
            } catch (Throwable throwable) {
                throw Objects.requireNonNull(ExceptionUtils.unchecked(throwable));
            }
        };
    }

}
