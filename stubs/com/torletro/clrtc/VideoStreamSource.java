package com.torletro.clrtc;

/** Stands in for outside code: VideoStreamSource. */
public interface VideoStreamSource {
}
