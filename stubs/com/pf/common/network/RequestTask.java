package com.pf.common.network;

import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.rx.RxFutures;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.UrlParser;

import io.reactivex.Scheduler;
import io.reactivex.Single;

/**
 * Stands in for the maker's request task: sends the provider's request over HTTP (through
 * {@link NetTask}) on the task manager's pool, hands the body to the response callback and
 * converts it.
 */
public class RequestTask<Result> {
    /** Sees each raw response (for logging). */
    public interface ResponseCallback {
        void onResponse(String url, String response);
    }

    /** Timeouts of one request. */
    public static final class RequestOption {
        final int connectTimeoutMillis;
        final int readTimeoutMillis;

        public RequestOption(int connectTimeoutMillis, int readTimeoutMillis) {
            this.connectTimeoutMillis = connectTimeoutMillis;
            this.readTimeoutMillis = readTimeoutMillis;
        }
    }

    /** How the request is sent; unset means POST when it has a body, else GET. */
    public enum RequestMethod {
        GET, POST
    }

    private static final RequestOption DEFAULT_OPTION = new RequestOption(15000, 30000);

    private final Builder<Result> builder;

    RequestTask(Builder<Result> builder) {
        this.builder = builder;
    }

    /** Sends the request on the calling thread and returns the converted result. */
    public Result call() throws Exception {
        UrlParser request = builder.provider.get();
        RequestOption option = builder.option == null ? DEFAULT_OPTION : builder.option;
        if (NetworkTaskManager.isPrintRequest()) {
            Log.d("RequestTask", "request ", request.toUrlString());
        }
        boolean post = builder.method == null ? request.hasBody() : builder.method == RequestMethod.POST;
        String body = NetTask.send(request, post, option.connectTimeoutMillis, option.readTimeoutMillis);
        if (builder.callback != null) {
            builder.callback.onResponse(request.toUrlString(), body);
        }
        return builder.converter.convert(body);
    }

    /** Builds a request task. */
    public static class Builder<Result> {
        final RequestProvider provider;
        final ResponseConverter<Result> converter;
        ResponseCallback callback;
        NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        RequestOption option;
        RequestMethod method;

        public Builder(RequestProvider provider, ResponseConverter<Result> converter) {
            this.provider = provider;
            this.converter = converter;
        }

        public Builder<Result> setResponseCallback(ResponseCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder<Result> setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public Builder<Result> setMethod(RequestMethod method) {
            this.method = method;
            return this;
        }

        public Builder<Result> setRequestOption(RequestOption option) {
            this.option = option;
            return this;
        }

        public RequestProvider getRequestProvider() {
            return provider;
        }

        public RequestTask<Result> build() {
            return new RequestTask<>(this);
        }

        /** A Single that runs the request on the manager's pool and delivers on the scheduler. */
        public Single<Result> toSingle(NetworkTaskManager manager, Scheduler scheduler) {
            final RequestTask<Result> task = build();
            return Single.defer(() -> RxFutures.toSingle(manager.submit(task::call, priority), MoreExecutors.directExecutor())).observeOn(scheduler);
        }

        public Builder<Result> priority(NetworkTaskManager.TaskPriority priority) {
            return setPriority(priority);
        }

        /** As toSingle: the request run on the manager's pool, delivered on the scheduler. */
        public Single<Result> build(NetworkTaskManager manager, Scheduler scheduler) {
            return toSingle(manager, scheduler);
        }
    }
}
