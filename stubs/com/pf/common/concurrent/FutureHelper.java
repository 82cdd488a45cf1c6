package com.pf.common.concurrent;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.futures.FutureBinder;

/** Stands in for the maker's future helper: binds a callback, delivered on the main thread. */
public final class FutureHelper {
    private FutureHelper() {
    }

    public static <V> FutureBinder.Binding<V> addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback) {
        return FutureBinder.bind(future, callback);
    }
}
