package com.torletro.clgpuimage;

/** Stands in for outside code: CLMakeupLiveObject3DWarpFilter. */
public class CLMakeupLiveObject3DWarpFilter {
}
