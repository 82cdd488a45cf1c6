package com.pf.common.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Stands in for the maker's named thread factory: threads named by a prefix and a number. */
public class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    protected String getNamePrefix() {
        return "pool#";
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, getNamePrefix() + count.incrementAndGet());
    }
}
