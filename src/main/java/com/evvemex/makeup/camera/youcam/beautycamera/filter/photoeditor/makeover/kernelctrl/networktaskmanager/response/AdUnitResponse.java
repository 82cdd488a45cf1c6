package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The reply of the ad unit service: one ad unit's settings. Its readers take the fields from the parsed JSON.
 */
public class AdUnitResponse extends BaseResponse {

    public AdUnitResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
