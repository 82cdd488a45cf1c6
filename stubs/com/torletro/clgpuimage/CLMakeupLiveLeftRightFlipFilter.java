package com.torletro.clgpuimage;

/** Stands in for outside code: CLMakeupLiveLeftRightFlipFilter. */
public class CLMakeupLiveLeftRightFlipFilter {
}
