package com.torletro.clgpuimage;

/**
 * Stands in for outside code: the GPU image library's chain of makeup filters (a plain stand-in).
 */
public class MakeupFilterGroup extends FilterGroup {
}
