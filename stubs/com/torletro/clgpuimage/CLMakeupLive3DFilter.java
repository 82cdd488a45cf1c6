package com.torletro.clgpuimage;

/** Stands in for outside code: CLMakeupLive3DFilter. */
public class CLMakeupLive3DFilter {
}
