package com.torletro.clgpuimage;

/** Stands in for outside code: GPUImageRenderer. */
public class GPUImageRenderer {
}
