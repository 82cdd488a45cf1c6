package com.torletro.clrtc;

/** Stands in for outside code: PFRTCVideoCapturer. */
public class PFRTCVideoCapturer {
}
