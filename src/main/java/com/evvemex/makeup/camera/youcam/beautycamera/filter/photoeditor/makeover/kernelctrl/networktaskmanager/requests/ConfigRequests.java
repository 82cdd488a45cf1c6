/*
 * Builds the request for the config endpoint and decodes its reply with a Gson instance of its
 * own. When get() runs, the builder adds the common parameters and then the country under the
 * "country" key. The converter maps the body into ConfigResponse through the public static gson
 * field.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ConfigResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

public final class ConfigRequests {
    /**
     * This uses its own default Gson, not BaseResult.GSON. Settings made on that shared instance
     * do not apply to ConfigResponse.
     */
    public static final Gson gson = new GsonBuilder().create();

    /**
     * Takes no arguments. Each get() call builds a fresh parser, so the common parameters and the
     * country reflect state at send time.
     */
    static RequestBuilder configRequest() {
        return new RequestBuilder() {
            @Override
            public UrlParser get() {
                UrlParser parser = new UrlParser(YMKNetworkAPI.getConfigUrl());
                YMKNetworkAPI.addCommonParameters(parser);
                // Only the key "country" is chosen here; CountrySettings supplies the value.
                CountrySettings.appendCountry(parser, "country");
                return parser;
            }
        };
    }

    static ResponseConverter<ConfigResponse> configConverter() {
        // The anonymous TypeToken subclass keeps the ConfigResponse type available to Gson at
        // runtime.
        return new ResponseConverter.GsonConverter<ConfigResponse>(gson, new TypeToken<ConfigResponse>() {
        });
    }
}
