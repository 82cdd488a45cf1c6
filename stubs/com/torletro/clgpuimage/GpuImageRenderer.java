package com.torletro.clgpuimage;

/** Stands in for outside code: GpuImageRenderer. */
public class GpuImageRenderer {
}
