package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The subscription status reply, kept whole in its cache. */
public final class SubscriptionResponse extends BaseResponse {
    public SubscriptionResponse(String body) throws IOException, JSONException {
        super(body);
    }
}
