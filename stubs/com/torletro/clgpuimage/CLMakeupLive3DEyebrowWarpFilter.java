package com.torletro.clgpuimage;

/** Stands in for outside code: CLMakeupLive3DEyebrowWarpFilter. */
public class CLMakeupLive3DEyebrowWarpFilter {
}
