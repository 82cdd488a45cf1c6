package com.pf.common.utility;

import android.os.Handler;
import android.os.Looper;

import com.pf.common.concurrent.ThreadFactories;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the maker's background task: runs {@link #doInBackground} on a worker thread and
 * reports the result or error to a callback on the main thread.
 */
public abstract class BackgroundTask<P, G, R> {
    private static final ExecutorService executor = Executors.newCachedThreadPool(ThreadFactories.named("BackgroundTask"));
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Receives the end of a task. */
    public abstract static class Callback<R> {
        public abstract void onDone(BackgroundTask<?, ?, R> task, R result);

        public void onError(BackgroundTask<?, ?, R> task, Throwable error) {
            Log.e("BackgroundTask", "task failed", error);
        }
    }

    /** Receives the end of a task. */
    public abstract static class ResultListener<R> {
        public abstract void onResult(BackgroundTask<?, ?, R> sender, R result);

        public void onError(BackgroundTask<?, ?, R> sender, Throwable error) {
            Log.e("BackgroundTask", "task failed", error);
        }
    }

    @SuppressWarnings("unchecked")
    protected abstract R doInBackground(P... params) throws Throwable;

    private interface Sink<R> {
        void done(R result);

        void error(Throwable t);
    }

    @SafeVarargs
    private final void run(Sink<R> sink, P... params) {
        executor.execute(() -> {
            try {
                R r = doInBackground(params);
                mainHandler.post(() -> sink.done(r));
            } catch (Throwable t) {
                mainHandler.post(() -> sink.error(t));
            }
        });
    }

    @SuppressWarnings("unchecked")
    public BackgroundTask<P, G, R> execute(final Callback<R> callback, P... params) {
        run(new Sink<R>() {
            @Override public void done(R result) { callback.onDone(BackgroundTask.this, result); }
            @Override public void error(Throwable t) { callback.onError(BackgroundTask.this, t); }
        }, params);
        return this;
    }

    @SuppressWarnings("unchecked")
    public BackgroundTask<P, G, R> executeWith(Callback<R> callback, P... params) {
        return execute(callback, params);
    }

    @SuppressWarnings("unchecked")
    public BackgroundTask<P, G, R> execute(final ResultListener<R> listener, P... params) {
        run(new Sink<R>() {
            @Override public void done(R result) { listener.onResult(BackgroundTask.this, result); }
            @Override public void error(Throwable t) { listener.onError(BackgroundTask.this, t); }
        }, params);
        return this;
    }
}
