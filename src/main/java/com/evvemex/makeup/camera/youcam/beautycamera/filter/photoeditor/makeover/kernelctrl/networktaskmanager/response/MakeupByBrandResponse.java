package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * One page of a brand's makeup items.
 */
public class MakeupByBrandResponse extends BaseResponse {

    public MakeupByBrandResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
