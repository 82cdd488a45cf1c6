package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The reply of a request keyed by two strings. */
public final class TwoStringResponse extends BaseResponse {
    public TwoStringResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
