package com.pf.common.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Stands in for the maker's thread-factory builder: named threads at a priority (clamped to 1..10). */
public class ThreadFactoryBuilder {
    private String name = "pool";
    private int priority = Thread.NORM_PRIORITY;

    public ThreadFactoryBuilder name(String name) {
        this.name = name;
        return this;
    }

    public ThreadFactoryBuilder priority(int priority) {
        this.priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
        return this;
    }

    public ThreadFactory build() {
        final String n = name;
        final int p = priority;
        final AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, n + "-" + count.incrementAndGet());
            t.setPriority(p);
            return t;
        };
    }
}
