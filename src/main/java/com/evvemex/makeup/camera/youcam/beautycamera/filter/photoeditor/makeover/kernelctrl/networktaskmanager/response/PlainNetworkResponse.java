package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** A reply whose JSON its caller reads (read from the network each time). */
public final class PlainNetworkResponse extends BaseResponse {
    public PlainNetworkResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
