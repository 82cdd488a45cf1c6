package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: LookSetting. */
public class LookSetting {
}
