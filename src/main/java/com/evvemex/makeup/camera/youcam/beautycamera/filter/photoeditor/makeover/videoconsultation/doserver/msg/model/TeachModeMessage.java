package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.model;

/** Turns the adviser's teach mode on or off for a makeup type and SKU. */
public class TeachModeMessage extends BaseMessage {
    public String type;
    public String skuGuid;
}
