package com.pf.common.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Stands in for the maker's thread factories: threads named after a prefix and a number. */
public final class ThreadFactories {
    private ThreadFactories() {
    }

    public static ThreadFactory named(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return r -> new Thread(r, name + "-" + count.incrementAndGet());
    }

    public static ThreadFactory create(String name) {
        return named(name);
    }
}
