package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The reply of the country-language service: the countries and languages the content is offered in.
 */
public class CountryLangResponse extends BaseResponse {

    public CountryLangResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
