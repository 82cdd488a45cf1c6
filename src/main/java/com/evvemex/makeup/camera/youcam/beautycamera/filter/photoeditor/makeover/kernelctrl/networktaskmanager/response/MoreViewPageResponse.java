package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * One page of the beauty tip categories of the more view.
 */
public class MoreViewPageResponse extends BaseResponse {

    public MoreViewPageResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
