package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The reply of the language service: the languages of the beauty circle.
 */
public class LanguageResponse extends BaseResponse {

    public LanguageResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
