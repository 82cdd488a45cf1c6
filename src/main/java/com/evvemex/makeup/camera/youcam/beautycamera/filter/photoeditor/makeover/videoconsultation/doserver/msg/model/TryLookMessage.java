package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.model;

/** Asks the other side to try the look guid. */
public class TryLookMessage extends BaseMessage {
    public String guid;
}
