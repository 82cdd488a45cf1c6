package com.torletro.youcammakeup.jniproxy;

import java.util.ArrayList;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): a list of strings the engine fills.
 */
public class StringVector extends ArrayList<String> {
}
