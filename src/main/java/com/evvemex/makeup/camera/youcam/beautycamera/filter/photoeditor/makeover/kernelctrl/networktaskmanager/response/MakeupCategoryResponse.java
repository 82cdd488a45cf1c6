package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The reply of the makeup category service. Its readers take the fields from the parsed JSON.
 */
public class MakeupCategoryResponse extends BaseResponse {

    public MakeupCategoryResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
