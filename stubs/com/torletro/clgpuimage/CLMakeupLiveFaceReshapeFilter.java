package com.torletro.clgpuimage;

/** Stands in for outside code: CLMakeupLiveFaceReshapeFilter. */
public class CLMakeupLiveFaceReshapeFilter {
}
