package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The app settings reply of the settings service.
 */
public class AppSettingsResponse extends BaseResponse {

    public AppSettingsResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
