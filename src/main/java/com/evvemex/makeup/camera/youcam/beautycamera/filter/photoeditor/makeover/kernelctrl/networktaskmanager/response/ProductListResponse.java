package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** A product list reply (read from the network each time). */
public final class ProductListResponse extends BaseResponse {
    public ProductListResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
