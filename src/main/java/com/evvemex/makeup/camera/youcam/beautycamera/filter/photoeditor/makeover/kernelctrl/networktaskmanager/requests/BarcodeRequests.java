/*
 * Produces the request and parser for looking up SKUs by a set of scanned barcodes. The provider
 * from createRequest builds nothing until get() runs, so the language read through Value is the
 * one current when the request is sent. The converter maps the body onto BarcodesResponse using
 * the shared BaseResult.GSON instance.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import androidx.annotation.NonNull;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BarcodesResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.IdListUtils;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlParser;

import java.util.Collection;

public final class BarcodeRequests {

    @NonNull
    public static UrlProvider createRequest(final Collection<String> barcodes, final String customerId) {
        return new UrlProvider() {
            @Override
            public UrlParser get() {
                return buildRequest(barcodes, customerId);
            }
        };
    }

    @NonNull
    private static UrlParser buildRequest(Collection barcodes, String customerId) {
        // All barcodes travel in a single barcodes parameter built by IdListUtils.join; apart from
        // language and customer id, the remaining fields are fixed values.
        UrlParser urlParser = new UrlParser(YMKNetworkAPI.getSkuByBarcodesUrl());
        urlParser.addParam("barcodes", IdListUtils.join(barcodes));
        urlParser.addParam("lang", Value.getLanguage());
        urlParser.addParam("platform", "all");
        urlParser.addParam("product", "Barcode");
        urlParser.addParam("version", "1.0");
        urlParser.addParam("versiontype", "all");
        // customerId is passed through as given, with no null or empty check in this method.
        urlParser.addParam("customerid", customerId);
        return urlParser;
    }

    @NonNull
    public static ResponseConverter<BarcodesResponse> responseConverter() {
        return new ResponseConverter.GsonConverter<>(
                BaseResult.GSON,
                new TypeToken<BarcodesResponse>() {}
        );
    }
}
