package com.pf.common.futures;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

/**
 * Stands in for the maker's chainable future: a Guava future with transform steps that run on
 * the completing thread unless an executor is given, and listeners delivered on the main thread.
 */
public final class FutureWatcher<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {
    private FutureWatcher(ListenableFuture<V> future) {
        super(future);
    }

    public static <V> FutureWatcher<V> of(ListenableFuture<V> future) {
        return future instanceof FutureWatcher ? (FutureWatcher<V>) future : new FutureWatcher<>(future);
    }

    public static <V> FutureWatcher<V> from(ListenableFuture<V> future) {
        return of(future);
    }

    public static <V> FutureWatcher<V> watch(ListenableFuture<V> future) {
        return of(future);
    }

    public <T> FutureWatcher<T> transform(Function<? super V, ? extends T> function) {
        return transform(function, MoreExecutors.directExecutor());
    }

    public <T> FutureWatcher<T> transform(Function<? super V, ? extends T> function, Executor executor) {
        return new FutureWatcher<>(Futures.transform(delegate(), function, executor));
    }

    public <T> FutureWatcher<T> transformAsync(AsyncFunction<? super V, ? extends T> function) {
        return transformAsync(function, MoreExecutors.directExecutor());
    }

    public <T> FutureWatcher<T> transformAsync(AsyncFunction<? super V, ? extends T> function, Executor executor) {
        return new FutureWatcher<>(Futures.transformAsync(delegate(), function, executor));
    }

    public <T> FutureWatcher<T> then(Function<? super V, ? extends T> function) {
        return transform(function);
    }

    public <T> FutureWatcher<T> thenAsync(AsyncFunction<? super V, ? extends T> function) {
        return transformAsync(function);
    }

    public FutureBinder.Binding<V> listen(com.google.common.util.concurrent.FutureCallback<? super V> callback) {
        return FutureBinder.bind(this, callback);
    }

    public FutureBinder.Binding<V> addCallback(com.google.common.util.concurrent.FutureCallback<? super V> callback) {
        return FutureBinder.bind(this, callback);
    }
}
