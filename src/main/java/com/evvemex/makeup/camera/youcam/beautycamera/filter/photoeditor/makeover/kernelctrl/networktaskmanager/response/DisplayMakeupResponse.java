package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * One page of a brand's makeup items for the edit or live screens.
 */
public class DisplayMakeupResponse extends BaseResponse {

    public DisplayMakeupResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
