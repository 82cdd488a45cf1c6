package com.torletro.clgpuimage;

/** Stands in for outside code: CLStickerLiveFilter. */
public class CLStickerLiveFilter {
}
