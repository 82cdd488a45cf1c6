package com.squareup.leakcanary;

/**
 * Stands in for LeakCanary's reference watcher (a debug-only leak detector, outside code; named
 * com.b.a.b in the decompiled files): a plain stand-in that watches nothing.
 */
public class RefWatcher {
    public static final RefWatcher DISABLED = new RefWatcher();

    public void watch(Object watchedReference) {
    }
}
