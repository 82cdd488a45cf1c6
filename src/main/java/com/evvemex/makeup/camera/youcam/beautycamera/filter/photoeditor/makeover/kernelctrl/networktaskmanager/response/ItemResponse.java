package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The server's reply on the makeup items, kept whole in a JSON file cache. */
public final class ItemResponse extends BaseResponse {
    public ItemResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
