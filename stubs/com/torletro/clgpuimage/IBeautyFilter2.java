package com.torletro.clgpuimage;

/** Stands in for outside code: IBeautyFilter2. */
public class IBeautyFilter2 {
}
