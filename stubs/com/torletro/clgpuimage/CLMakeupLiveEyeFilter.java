package com.torletro.clgpuimage;

/** Stands in for outside code: CLMakeupLiveEyeFilter. */
public class CLMakeupLiveEyeFilter {
}
