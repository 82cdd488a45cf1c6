package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The server's reply on the extra (downloadable) items, kept whole in a JSON file cache. */
public final class ExtraItemResponse extends BaseResponse {
    public ExtraItemResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
