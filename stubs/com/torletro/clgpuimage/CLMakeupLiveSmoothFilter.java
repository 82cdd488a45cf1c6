package com.torletro.clgpuimage;

/** Stands in for outside code: CLMakeupLiveSmoothFilter. */
public class CLMakeupLiveSmoothFilter {
}
