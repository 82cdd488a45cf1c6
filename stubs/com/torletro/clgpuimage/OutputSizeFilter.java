package com.torletro.clgpuimage;

/** Stands in for outside code: OutputSizeFilter. */
public class OutputSizeFilter {
}
