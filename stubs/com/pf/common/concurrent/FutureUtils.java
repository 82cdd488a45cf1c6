package com.pf.common.concurrent;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.futures.FutureBinder;

/** Stands in for the maker's future helpers: binds callbacks through FutureBinder (main thread). */
public final class FutureUtils {
    private FutureUtils() {
    }

    public static <V> FutureBinder.Binding<V> addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback) {
        return FutureBinder.bind(future, callback);
    }

    public static <V> FutureBinder.Binding<V> addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback, java.util.concurrent.Executor executor) {
        return FutureBinder.bind(future, callback, executor);
    }

    public static <V> FutureBinder.Binding<V> bind(ListenableFuture<V> future, FutureCallback<? super V> callback) {
        return FutureBinder.bind(future, callback);
    }
}
