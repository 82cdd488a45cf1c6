package com.torletro.clgpuimage;

/** Stands in for outside code: CLMakeupLive3DEyebrowFilter. */
public class CLMakeupLive3DEyebrowFilter {
}
