package com.torletro.clgpuimage;

/**
 * Stands in for outside code: the GPU image library's chain that reports the preview's output size (a plain stand-in).
 */
public class OutputSizeFilter extends FilterGroup {
}
