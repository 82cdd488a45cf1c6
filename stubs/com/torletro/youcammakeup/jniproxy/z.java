package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): one side's point of the line setting (VenusData.t()/u()).
 */
public class z {
}
