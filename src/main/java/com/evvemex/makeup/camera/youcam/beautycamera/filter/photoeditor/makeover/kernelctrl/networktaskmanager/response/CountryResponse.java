package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The reply of the country service: the countries that have content of a type.
 */
public class CountryResponse extends BaseResponse {

    public CountryResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
