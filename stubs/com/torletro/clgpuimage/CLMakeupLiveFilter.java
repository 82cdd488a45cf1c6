package com.torletro.clgpuimage;

/** Stands in for outside code: CLMakeupLiveFilter. */
public class CLMakeupLiveFilter {
}
