package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * One page of the films of a beauty tip category.
 */
public class MoreViewCategoryResponse extends BaseResponse {

    public MoreViewCategoryResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
