package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.model;

import com.google.gson.Gson;

/**
 * A message of the one-to-one call's message channel, sent as JSON: an action ("control",
 * "control_ack"...) and, on acks, an error code (0 when the request was applied).
 */
public class BaseMessage {

    private static final Gson GSON = new Gson();

    public String action;
    public int errorCode;

    /** The ack of this request: a copy with the action's "_ack" form and errorCode. */
    public BaseMessage toAck(int errorCode) {
        BaseMessage ack = GSON.fromJson(GSON.toJson(this), getClass());
        ack.action = action + "_ack";
        ack.errorCode = errorCode;
        return ack;
    }

    @Override
    public String toString() {
        return GSON.toJson(this);
    }
}
