/*
 * Supplies a request builder and a response converter for the brand settings endpoint. The builder
 * waits until get() is called to build the URL, so the language is read at send time, not when the
 * builder is created. The converter turns the raw response body into a BrandSettingsResponse, and
 * that constructor does the parsing. Both factories are package-private, so only code in this
 * package can obtain them.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandSettingsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

import java.util.Objects;

final class BrandSettingsRequests {

    /**
     * fill with Brand settings params
     *
     * @param brandIds : brands ID
     * @return Request object of getting brand settings
     */
    static RequestBuilder brandSettingsRequest(final String brandIds) {
        // The anonymous RequestBuilder captures brandIds. Each get() call starts a fresh parser,
        // so repeated calls do not pile parameters onto one object.
        return new RequestBuilder() {
            @Override
            public UrlParser get() {
                UrlParser parser = new UrlParser(YMKNetworkAPI.getBrandSettingsUrl());
                // brandIds is added exactly as given, with no joining or checking here, so any
                // list formatting is up to the caller.
                parser.addParam("brandIds", brandIds);
                parser.addParam("lang", Value.getLanguage());

                // The log line comes after both parameters are added, so it shows the same full
                // URL that is returned.
                ConsultationModeUnit.log("GetBrandSettings", "get brand setting url=" + parser.getUrl());
                return parser;
            }
        };
    }

    static ResponseConverter<BrandSettingsResponse> brandSettingsConverter() {
        return new ResponseConverter<BrandSettingsResponse>() {
            @Override
            public BrandSettingsResponse convert(String raw) {
                return parseResponse(raw);
            }

            // convert delegates here. The BrandSettingsResponse constructor reads the raw string
            // itself, and no check on the input is made before it.
            public BrandSettingsResponse parseResponse(String raw) {
                try {
                    return new BrandSettingsResponse(raw);
                } catch (Throwable e) {
                    // Any Throwable from parsing, errors included, leaves as whatever
                    // ExceptionUtils.unchecked returns. requireNonNull fails at once if that is null.
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }
}
