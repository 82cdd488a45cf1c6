package com.torletro.clgpuimage.render;

/** Stands in for outside code: FrameRateListener. */
public class FrameRateListener {
}
