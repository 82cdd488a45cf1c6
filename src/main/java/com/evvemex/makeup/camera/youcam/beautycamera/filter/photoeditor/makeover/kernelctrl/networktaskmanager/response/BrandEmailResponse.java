package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The reply of the event list service: the brand's events.
 */
public class BrandEmailResponse extends BaseResponse {

    public BrandEmailResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
