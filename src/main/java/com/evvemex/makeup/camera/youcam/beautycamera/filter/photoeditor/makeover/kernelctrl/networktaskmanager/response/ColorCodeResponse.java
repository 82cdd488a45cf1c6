/*
 * Reads a single colorCode string from a parsed reply and gives an empty string when the key is
 * absent.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;

public class ColorCodeResponse extends BaseResponse {

    /**
     * Only delegates to the base constructor; the status is not checked here.
     */
    public ColorCodeResponse(final String response) throws ParseException, IOException, JSONException {
        super(response);
    }

    public String getColorCode() {
        return json.optString("colorCode", "");
    }
}
