package com.torletro.clgpuimage;

/** Stands in for outside code: CLMakeupLiveLipStickFilter. */
public class CLMakeupLiveLipStickFilter {
}
