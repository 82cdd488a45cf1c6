package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The reply of the settings service for this device.
 */
public class SettingsResponse extends BaseResponse {

    public SettingsResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
