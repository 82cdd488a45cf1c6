package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): the lip parameters of a virtual makeup run (the stand-in engine reports none).
 */
public class be {
}
