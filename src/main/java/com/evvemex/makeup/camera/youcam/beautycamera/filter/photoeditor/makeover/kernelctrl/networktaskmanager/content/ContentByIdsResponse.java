package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.content;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResponse;

import org.json.JSONException;

import java.io.IOException;

/**
 * The reply of the content-by-ids service: the items of the given guids.
 */
public class ContentByIdsResponse extends BaseResponse {

    public ContentByIdsResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
