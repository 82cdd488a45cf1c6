package com.torletro.clgpuimage;

/**
 * Stands in for outside code: what the GPU image library renders frames with.
 */
public interface GpuImageRenderer {
}
