package com.torletro.clgpuimage;

/** Stands in for outside code: CLMakeupLiveBlushFilter. */
public class CLMakeupLiveBlushFilter {
}
