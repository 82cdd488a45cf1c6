/*
 * Builds the product info request and parses its reply. Each time get() runs, the builder fills in
 * fixed product, version, version-type and platform values, then the current language and the
 * country. The converter hands the raw body to the ProductInfoResponse constructor. Both factories
 * are package-private.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ExceptionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ProductInfoResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

import java.util.Objects;

public class ProductInfoRequests {
    /**
     * Takes no arguments. Only the language and the country change between calls, because all the
     * other values are literals.
     */
    static RequestBuilder productInfoRequest() {
        return new RequestBuilder() {
            @Override
            public UrlParser get() {
                UrlParser parser = new UrlParser(YMKNetworkAPI.getProductInfoUrl());
                // The product literal ends with a space, and it is sent exactly as written,
                // trailing space included.
                parser.addParam("product", "Face Makeup Camera ");
                // This version is a fixed "1.0" and does not follow the app version that
                // AppVersionRequests reads from Value.getAppVersion.
                parser.addParam("version", "1.0");
                parser.addParam("versiontype", "for Android");
                parser.addParam("platform", "Android");
                // The language is read at send time, after the four fixed values.
                parser.addParam("lang", Value.getLanguage());
                // Country goes last, under the "country" key.
                CountrySettings.appendCountry(parser, "country");
                return parser;
            }
        };
    }

    static ResponseConverter<ProductInfoResponse> productInfoConverter() {
        return new ResponseConverter<ProductInfoResponse>() {
            @Override
            public ProductInfoResponse convert(String raw) {
                return parseResponse(raw);
            }

            // The ProductInfoResponse constructor does the parsing straight from the raw string.
            public ProductInfoResponse parseResponse(String raw) {
                try {
                    return new ProductInfoResponse(raw);
                } catch (Throwable e) {
                    // Parse failures, errors included, leave as the result of ExceptionUtils.unchecked.
                    throw Objects.requireNonNull(ExceptionUtils.unchecked(e));
                }
            }
        };
    }
}
