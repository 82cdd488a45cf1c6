package com.pf.common.rx;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

import io.reactivex.Single;

/** Stands in for the maker's future-to-Rx bridge: a Single that takes a Guava future's outcome. */
public final class RxFutures {
    private RxFutures() {
    }

    /** The future's value or failure, delivered through the executor; disposing cancels the future. */
    public static <T> Single<T> toSingle(final ListenableFuture<T> future, final Executor executor) {
        return Single.create(emitter -> {
            emitter.setCancellable(() -> future.cancel(false));
            Futures.addCallback(future, new FutureCallback<T>() {
                @Override
                public void onSuccess(T result) {
                    if (result == null) {
                        emitter.onError(new NullPointerException("future returned null"));
                    } else {
                        emitter.onSuccess(result);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    emitter.tryOnError(t);
                }
            }, executor);
        });
    }

    public static <T> Single<T> from(ListenableFuture<T> future, Executor executor) { return toSingle(future, executor); }
    public static <T> Single<T> fromFuture(ListenableFuture<T> future, Executor executor) { return toSingle(future, executor); }
}
