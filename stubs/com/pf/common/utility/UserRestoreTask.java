package com.pf.common.utility;

import android.os.Handler;
import android.os.Looper;

import com.pf.common.concurrent.ThreadFactories;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the maker's restore task: runs {@link #run} on a worker thread, then calls the
 * callback's onResult or onFailure, and onFinally, on the main thread.
 */
public abstract class UserRestoreTask<P, G, R> {
    private static final ExecutorService executor = Executors.newCachedThreadPool(ThreadFactories.named("UserRestoreTask"));
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Receives the end of a task. */
    public abstract static class TaskCallback<R> {
        public abstract void onResult(UserRestoreTask<?, ?, R> task, R result);

        public void onFailure(UserRestoreTask<?, ?, R> task, Throwable e) throws Throwable {
            Log.e("UserRestoreTask", "task failed", e);
        }

        /** Called last, with the result (null after a failure). */
        public void onFinally(UserRestoreTask<?, ?, R> task, R result) {
        }
    }

    @SuppressWarnings("unchecked")
    protected abstract R run(P... params) throws Throwable;

    @SafeVarargs
    public final UserRestoreTask<P, G, R> execute(final TaskCallback<R> callback, final P... params) {
        executor.execute(() -> {
            R r = null;
            Throwable error = null;
            try {
                r = run(params);
            } catch (Throwable t) {
                error = t;
            }
            final R result = r;
            final Throwable failure = error;
            mainHandler.post(() -> {
                try {
                    if (failure == null) {
                        callback.onResult(this, result);
                    } else {
                        callback.onFailure(this, failure);
                    }
                } catch (Throwable t) {
                    Log.e("UserRestoreTask", "callback failed", t);
                } finally {
                    callback.onFinally(this, result);
                }
            });
        });
        return this;
    }
}
