package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The reply of the model info service: the value the app keeps in ModelInfo for this device model.
 */
public class ModelInfoResponse extends BaseResponse {

    public ModelInfoResponse(String body) throws IOException, JSONException {
        super(body);
    }

    public String getValue() {
        return json.optString("value");
    }
}
