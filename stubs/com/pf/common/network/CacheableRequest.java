package com.pf.common.network;

import com.pf.common.utility.CacheStrategies;

import io.reactivex.Single;

/**
 * Stands in for the maker's cacheable request: a request with a cache mode, a priority and
 * request options, run by {@link #execute}.
 */
public abstract class CacheableRequest<T> {
    protected CacheStrategies.Mode cacheStrategy = CacheStrategies.Mode.REFRESH_WHEN_EXPIRED;
    protected NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
    protected RequestTask.RequestOption requestOption;

    public CacheableRequest<T> setCacheStrategy(CacheStrategies.Mode mode) {
        this.cacheStrategy = mode;
        return this;
    }

    public CacheableRequest<T> setPriority(NetworkTaskManager.TaskPriority priority) {
        this.priority = priority;
        return this;
    }

    public CacheableRequest<T> setRequestOption(RequestTask.RequestOption option) {
        this.requestOption = option;
        return this;
    }

    public abstract Single<T> execute();

    public Single<T> build() {
        return execute();
    }
}
