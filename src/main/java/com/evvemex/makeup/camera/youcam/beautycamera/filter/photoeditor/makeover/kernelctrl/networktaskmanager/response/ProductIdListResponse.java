package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The reply listing the product ids of a list of guids. Its readers take the fields from the parsed JSON.
 */
public class ProductIdListResponse extends BaseResponse {

    public ProductIdListResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
