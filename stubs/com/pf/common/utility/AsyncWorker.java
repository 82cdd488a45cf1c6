package com.pf.common.utility;

import android.os.Handler;
import android.os.Looper;

import com.pf.common.concurrent.ThreadFactories;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the maker's async worker: runs {@link #doInBackground} on a worker thread and
 * reports the result or error to the callback on the main thread.
 */
public abstract class AsyncWorker<P, G, R> {
    private static final ExecutorService executor = Executors.newCachedThreadPool(ThreadFactories.named("AsyncWorker"));
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Receives the end of a worker. */
    public abstract static class Callback<R> {
        public abstract void onResult(AsyncWorker<?, ?, R> worker, R result);

        public void onError(AsyncWorker<?, ?, R> worker, Throwable error) throws Throwable {
            Log.e("AsyncWorker", "worker failed", error);
        }
    }

    @SuppressWarnings("unchecked")
    protected abstract R doInBackground(P... params) throws Throwable;

    @SafeVarargs
    public final AsyncWorker<P, G, R> execute(final Callback<R> callback, final P... params) {
        executor.execute(() -> {
            try {
                R r = doInBackground(params);
                mainHandler.post(() -> callback.onResult(this, r));
            } catch (Throwable t) {
                mainHandler.post(() -> {
                    try {
                        callback.onError(this, t);
                    } catch (Throwable again) {
                        Log.e("AsyncWorker", "error callback failed", again);
                    }
                });
            }
        });
        return this;
    }
}
