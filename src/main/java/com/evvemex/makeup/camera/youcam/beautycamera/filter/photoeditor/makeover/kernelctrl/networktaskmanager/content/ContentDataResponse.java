package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.content;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResponse;

import org.json.JSONException;

import java.io.IOException;

/**
 * The reply of the content data service: the content packs offered.
 */
public class ContentDataResponse extends BaseResponse {

    public ContentDataResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
