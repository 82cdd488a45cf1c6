package com.torletro.clgpuimage;

/** Stands in for outside code: MakeupFilterGroup. */
public class MakeupFilterGroup {
}
