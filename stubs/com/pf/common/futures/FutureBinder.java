package com.pf.common.futures;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

/**
 * Stands in for the maker's future binder: attaches callbacks to Guava futures and delivers
 * them on the main thread (addCallbackOn: on the thread that completes the future).
 */
public final class FutureBinder {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Executor MAIN = r -> {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    };

    private FutureBinder() {
    }

    /** A future with a callback bound to it; cancel() drops the callback and cancels the future. */
    public static final class Binding<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {
        volatile boolean unbound;

        Binding(ListenableFuture<V> future) {
            super(future);
        }

        public boolean cancel() {
            unbound = true;
            return cancel(false);
        }
    }

    public static <V> Binding<V> bind(ListenableFuture<V> future, com.google.common.util.concurrent.FutureCallback<? super V> callback) {
        return bindOn(future, callback, MAIN);
    }

    public static <V> Binding<V> addCallback(ListenableFuture<V> future, com.google.common.util.concurrent.FutureCallback<? super V> callback) {
        return bindOn(future, callback, MAIN);
    }

    public static <V> Binding<V> bind(ListenableFuture<V> future, com.google.common.util.concurrent.FutureCallback<? super V> callback, Executor executor) {
        return bindOn(future, callback, executor);
    }

    public static <V> Binding<V> addCallback(ListenableFuture<V> future, com.google.common.util.concurrent.FutureCallback<? super V> callback, Executor executor) {
        return bindOn(future, callback, executor);
    }

    public static <V> Binding<V> addCallbackOn(ListenableFuture<V> future, com.google.common.util.concurrent.FutureCallback<? super V> callback) {
        return bindOn(future, callback, MoreExecutors.directExecutor());
    }

    public static <V> Binding<V> addCallbackOn(ListenableFuture<V> future, com.google.common.util.concurrent.FutureCallback<? super V> callback, Executor executor) {
        return bindOn(future, callback, executor);
    }

    public static <V> V getUnchecked(java.util.concurrent.Future<V> future) {
        return Futures.getUnchecked(future);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <V> Binding<V> bindOn(ListenableFuture<V> future, com.google.common.util.concurrent.FutureCallback<? super V> callback, Executor executor) {
        final Binding<V> binding = new Binding<>(future);
        Futures.addCallback(future, new com.google.common.util.concurrent.FutureCallback<V>() {
            @Override
            public void onSuccess(V result) {
                if (binding.unbound) {
                    return;
                }
                if (callback instanceof FutureResultListener) {
                    ((FutureResultListener) callback).deliverSuccess(result);
                } else {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (binding.unbound) {
                    return;
                }
                if (callback instanceof FutureResultListener) {
                    ((FutureResultListener) callback).deliverFailure(t);
                } else {
                    callback.onFailure(t);
                }
            }
        }, executor);
        return binding;
    }

    /** Lets the future run with no callback; cancel() on the binding cancels it. */
    public static <V> Binding<V> bind(ListenableFuture<V> future) {
        return new Binding<>(future);
    }
}
