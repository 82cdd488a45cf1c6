package com.pf.common.utility;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.cache.CachePolicy;
import com.pf.common.rx.RxFutures;

import io.reactivex.Single;

/**
 * Stands in for the maker's cache strategies. A {@link Strategy} is a request's cache handler
 * (policy, cached value, cache update); a {@link Mode} decides how the network result and the
 * cache are combined.
 */
public final class CacheStrategies {
    private CacheStrategies() {
    }

    /** How a request combines network and cache. */
    public enum Mode {
        /** Always asks the network and stores the result. */
        ALWAYS_NETWORK,
        /** Uses the cache unless the handler's policy asks for the network; a network failure falls back to the cache. */
        REFRESH_WHEN_EXPIRED;

        public <R, N> Single<R> apply(Strategy<R, N> handler, Single<N> network) {
            Single<R> fromNetwork = network.map(handler::updateCache);
            if (this == ALWAYS_NETWORK) {
                return fromNetwork;
            }
            // A handler with no cache answers null: a miss.
            Single<R> fromCache = Single.defer(() -> { ListenableFuture<R> cached = handler.getFromCache(); return cached == null ? Single.<R>error(new java.io.FileNotFoundException("no cache")) : RxFutures.toSingle(cached, MoreExecutors.directExecutor()); });
            return Single.defer(() -> handler.getCachePolicy().fetchFromNetwork
                    ? fromNetwork.onErrorResumeNext(e -> fromCache.onErrorResumeNext(Single.<R>error(e)))
                    : fromCache.onErrorResumeNext(fromNetwork));
        }
    }

    /**
     * A request's cache handler: R is the result, N the network response.
     */
    public abstract static class Strategy<R, N> {
        public static final Mode ALWAYS_NETWORK = Mode.ALWAYS_NETWORK;
        public static final Mode REFRESH_WHEN_EXPIRED = Mode.REFRESH_WHEN_EXPIRED;

        public abstract CachePolicy getCachePolicy();

        public abstract ListenableFuture<R> getFromCache();

        /** Stores the network response and returns the result made from it. */
        public abstract R updateCache(N loaded);
    }
}
