package com.torletro.clgpuimage;

/** Stands in for outside code: FramePipeline. */
public class FramePipeline {
}
