package com.torletro.clgpuimage;

/**
 * Stands in for outside code: the GPU image library's frame rotations.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
