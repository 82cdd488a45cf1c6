/*
 * Passes the body of a reply on one look to the base response and adds no readers of its own.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The reply on one look. */
public final class LookResponse extends BaseResponse {
    public LookResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
