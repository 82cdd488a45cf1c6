/*
 * Holds the content list reply as a BaseResponse and adds nothing of its own.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.content;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResponse;

import org.json.JSONException;

import java.io.IOException;

/**
 * The reply of the content list service.
 */
public class ContentListResponse extends BaseResponse {

    public ContentListResponse(String body) throws IOException, JSONException {
        // Any IOException or JSONException from BaseResponse escapes to the caller; listConverter
        // rethrows it unchecked.
        super(body);
    }
}
