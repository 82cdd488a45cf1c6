package com.torletro.clgpuimage;

/** Stands in for outside code: Rotation. */
public class Rotation {
}
