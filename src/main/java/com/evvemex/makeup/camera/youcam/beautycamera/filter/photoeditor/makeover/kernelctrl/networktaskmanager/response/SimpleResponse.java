/*
 * Passes the reply body to the base response, whose constructor may throw IOException or
 * JSONException; nothing else is read here.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** A reply that carries only its status. */
public final class SimpleResponse extends BaseResponse {
    public SimpleResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
