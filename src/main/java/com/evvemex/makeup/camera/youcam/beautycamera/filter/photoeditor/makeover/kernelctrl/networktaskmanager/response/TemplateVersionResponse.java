package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The reply of the template version service: whether the given template version is current.
 */
public class TemplateVersionResponse extends BaseResponse {

    public TemplateVersionResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
