package com.torletro.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): a list of ints the engine fills.
 */
public class IntVector {
    private final List<Integer> values = new ArrayList<>();

    public long size() {
        return values.size();
    }

    public int get(int index) {
        return values.get(index);
    }

    public void add(int value) {
        values.add(value);
    }
}
