package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The reply of the id lookup service. Its readers take the fields from the parsed JSON.
 */
public class IdsLookupResponse extends BaseResponse {

    public IdsLookupResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
