/*
 * Supplies a lazily built vendor-list URL with the current language, and a Gson-based converter
 * that maps the body straight into VendorsResponse.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.VendorsResponse;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlParser;

/**
 * URL and parser of the vendor (brand) list service.
 */
final class VendorRequests {

    private VendorRequests() {
    }

    static UrlProvider createRequest() {
        return () -> {
            UrlParser parser = new UrlParser(YMKNetworkAPI.getVendorsUrl());
            YMKNetworkAPI.addCommonParameters(parser);
            parser.addParameter("lang", Value.getLanguage());
            return parser;
        };
    }

    /**
     * The anonymous TypeToken subclass keeps VendorsResponse as the target type at run time, and
     * the shared BaseResult.GSON instance does the mapping; a new converter is created on each
     * call, and parse errors are not wrapped here.
     */
    static ResponseConverter<VendorsResponse> responseConverter() {
        return new ResponseConverter.GsonConverter<>(BaseResult.GSON, new TypeToken<VendorsResponse>() {
        });
    }
}
