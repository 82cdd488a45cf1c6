package com.pf.common.futures;

import com.google.common.util.concurrent.ListenableFuture;

/** Stands in for the maker's fluent-future entry point: hands on to Guava's FluentFuture. */
public final class FluentFuture {
    private FluentFuture() {
    }

    public static <V> com.google.common.util.concurrent.FluentFuture<V> from(ListenableFuture<V> future) {
        return com.google.common.util.concurrent.FluentFuture.from(future);
    }
}
