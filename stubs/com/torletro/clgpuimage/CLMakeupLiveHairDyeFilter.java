package com.torletro.clgpuimage;

/** Stands in for outside code: CLMakeupLiveHairDyeFilter. */
public class CLMakeupLiveHairDyeFilter {
}
