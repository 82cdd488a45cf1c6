package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The reply of the locale service for the user's language.
 */
public class LocaleResponse extends BaseResponse {

    public LocaleResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
