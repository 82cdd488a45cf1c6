package com.pf.common.concurrent;

import java.util.concurrent.ThreadFactory;

/** Stands in for the maker's thread-factory maker: threads named after a prefix. */
public final class NamedThreadFactories {
    private NamedThreadFactories() {
    }

    public static ThreadFactory create(String name) {
        return ThreadFactories.named(name);
    }
}
