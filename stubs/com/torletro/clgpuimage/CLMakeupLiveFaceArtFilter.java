package com.torletro.clgpuimage;

/** Stands in for outside code: CLMakeupLiveFaceArtFilter. */
public class CLMakeupLiveFaceArtFilter {
}
