package com.torletro.clgpuimage;

/** Stands in for outside code: CLMakeupLiveFoundationFilter. */
public class CLMakeupLiveFoundationFilter {
}
