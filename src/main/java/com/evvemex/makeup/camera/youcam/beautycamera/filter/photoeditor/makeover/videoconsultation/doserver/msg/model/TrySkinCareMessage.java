package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.model;

/** Asks the other side to try the skin-care product prodId. */
public class TrySkinCareMessage extends BaseMessage {
    public String prodId;
}
