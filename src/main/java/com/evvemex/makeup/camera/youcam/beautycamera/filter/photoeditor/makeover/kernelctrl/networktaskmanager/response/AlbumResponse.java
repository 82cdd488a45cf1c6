/*
 * Keeps the album reply as BaseResponse parses it: a null body throws IOException, non-object JSON
 * a JSONException.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The album reply. */
public final class AlbumResponse extends BaseResponse {
    public AlbumResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
