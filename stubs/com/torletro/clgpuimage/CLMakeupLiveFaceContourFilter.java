package com.torletro.clgpuimage;

/** Stands in for outside code: CLMakeupLiveFaceContourFilter. */
public class CLMakeupLiveFaceContourFilter {
}
