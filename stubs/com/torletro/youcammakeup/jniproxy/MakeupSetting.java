package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: MakeupSetting. */
public class MakeupSetting {
}
