package com.torletro.clgpuimage;

/** Stands in for outside code: ImageFilter. */
public class ImageFilter {
}
