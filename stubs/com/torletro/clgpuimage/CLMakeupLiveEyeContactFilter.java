package com.torletro.clgpuimage;

/** Stands in for outside code: CLMakeupLiveEyeContactFilter. */
public class CLMakeupLiveEyeContactFilter {
}
