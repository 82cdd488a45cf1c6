/*
 * Reads the server's time from the timestamp key of the parsed reply.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** A reply carrying the server's time ("timestamp", ms). */
public class ServerTimestampResponse extends BaseResponse {
    public ServerTimestampResponse(String body) throws IOException, JSONException {
        super(body);
    }

    /**
     * Reads 0 when the key is missing or not a number.
     */
    public long getTimestamp() {
        return json.optLong("timestamp");
    }
}
