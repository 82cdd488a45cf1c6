package com.torletro.clgpuimage;

/** Stands in for outside code: GpuImageEvents. */
public class GpuImageEvents {
}
