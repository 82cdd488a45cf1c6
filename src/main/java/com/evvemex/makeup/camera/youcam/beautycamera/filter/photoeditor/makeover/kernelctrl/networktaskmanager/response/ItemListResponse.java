package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The reply of one page of the content list (ProductListRequests). Its readers take the items
 * from the parsed JSON.
 */
public class ItemListResponse extends BaseResponse {

    public ItemListResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
