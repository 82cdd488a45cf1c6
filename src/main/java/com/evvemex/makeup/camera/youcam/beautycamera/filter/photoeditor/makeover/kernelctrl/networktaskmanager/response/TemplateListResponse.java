/*
 * Passes the template list reply body to the base response and adds no readers of its own.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The server's list of templates. */
public final class TemplateListResponse extends BaseResponse {
    public TemplateListResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
