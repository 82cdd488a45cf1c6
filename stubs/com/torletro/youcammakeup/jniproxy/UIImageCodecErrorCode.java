package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: UIImageCodecErrorCode. */
public class UIImageCodecErrorCode {
}
