package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The banner configuration reply; it carries the server time. */
public final class BannerConfigResponse extends ServerTimestampResponse {
    public BannerConfigResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
