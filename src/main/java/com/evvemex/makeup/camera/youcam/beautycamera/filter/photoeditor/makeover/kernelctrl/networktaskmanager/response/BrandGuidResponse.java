package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The reply of the brand guid service: the items of an event.
 */
public class BrandGuidResponse extends BaseResponse {

    public BrandGuidResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
