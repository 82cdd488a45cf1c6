package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The banner configuration reply. */
public final class BannerConfigResponse extends BaseResponse {
    public BannerConfigResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
