package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The reply of the language configuration service. Its readers take the fields from the parsed
 * JSON.
 */
public class LanguageConfigResponse extends BaseResponse {

    public LanguageConfigResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
