package com.torletro.clgpuimage;

/** Stands in for outside code: GPUImage. */
public class GPUImage {
}
