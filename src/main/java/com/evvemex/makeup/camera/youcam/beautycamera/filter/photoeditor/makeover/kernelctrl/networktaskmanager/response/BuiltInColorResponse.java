package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The server's list of built-in colours, kept whole in the JSON cache. */
public final class BuiltInColorResponse extends BaseResponse {
    public BuiltInColorResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
