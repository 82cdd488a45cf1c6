package com.torletro.clgpuimage;

/** Stands in for outside code: CLMakeupLiveFaceDistortionFilter. */
public class CLMakeupLiveFaceDistortionFilter {
}
