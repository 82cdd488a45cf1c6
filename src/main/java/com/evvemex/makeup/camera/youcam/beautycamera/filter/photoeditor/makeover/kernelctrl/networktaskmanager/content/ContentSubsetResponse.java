package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.content;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResponse;

import org.json.JSONException;

import java.io.IOException;

/**
 * The reply of the content subset service: the packs of the given guids.
 */
public class ContentSubsetResponse extends BaseResponse {

    public ContentSubsetResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
