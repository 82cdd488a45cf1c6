package com.pf.common.utility;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the maker's promise-style task: {@link #run} works on a background thread;
 * its result (or the error set with {@link #reject}) goes to the callbacks on the main thread and
 * to a chained task as its input.
 *
 * @param <P> input type
 * @param <G> progress type (unused)
 * @param <R> result type
 */
public abstract class PromisedTask<P, G, R> {
    private static final AtomicInteger threadCount = new AtomicInteger();
    public static final ExecutorService BACKGROUND_EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "PromisedTask-" + threadCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<Callback<? super R>> callbacks = new ArrayList<>();
    private PromisedTask<? super R, ?, ?> next;
    private boolean finished;
    private boolean cancelled;
    private R result;
    private TaskError error;
    private TaskError rejected;
    private final com.google.common.util.concurrent.SettableFuture<R> outcome = com.google.common.util.concurrent.SettableFuture.create();

    /** The task's work; runs on a background thread. */
    protected R run(P param) throws Exception {
        return doInBackground(param);
    }

    protected R doInBackground(P param) throws Exception {
        throw new IllegalStateException("PromisedTask needs run or doInBackground");
    }

    /** Called on the main thread when the task fails with an error code. */
    protected void onError(int error) {
    }

    /** Marks the running task as failed. */
    protected void reject(TaskError error) {
        this.rejected = error;
    }

    public PromisedTask<P, G, R> execute(P param) {
        return executeOnExecutor(BACKGROUND_EXECUTOR, param);
    }

    public PromisedTask<P, G, R> executeOnExecutor(Executor executor, P param) {
        executor.execute(() -> {
            R r = null;
            TaskError e;
            try {
                r = run(param);
                e = rejected;
            } catch (Exception ex) {
                e = new TaskError(ex);
            }
            final R value = r;
            final TaskError err = e;
            mainHandler.post(() -> finish(value, err));
        });
        return this;
    }

    public boolean cancel() {
        synchronized (this) {
            if (finished) {
                return false;
            }
            cancelled = true;
        }
        mainHandler.post(() -> finish(null, null));
        return true;
    }

    private void finish(R value, TaskError err) {
        List<Callback<? super R>> list;
        PromisedTask<? super R, ?, ?> chained;
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
            result = value;
            error = err;
            list = new ArrayList<>(callbacks);
            chained = next;
        }
        if (cancelled) {
            outcome.cancel(false);
        } else if (err != null) {
            outcome.setException(new TaskException(err));
        } else {
            outcome.set(value);
        }
        if (err != null) {
            onError(err.errorCode);
        }
        for (Callback<? super R> c : list) {
            deliver(c);
        }
        if (chained != null) {
            if (cancelled) {
                chained.cancel();
            } else if (err != null) {
                chained.fail(err);
            } else {
                startChained(chained, value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void startChained(PromisedTask<T, ?, ?> task, Object value) {
        task.execute((T) value);
    }

    private void fail(TaskError err) {
        mainHandler.post(() -> finish(null, err));
    }

    private void deliver(Callback<? super R> c) {
        if (cancelled) {
            c.onCancel();
        } else if (error != null) {
            c.onError(error);
            c.onError(error.errorCode);
        } else {
            c.onDone(result);
        }
    }

    /** Runs the task after this one, with this one's result as its input; returns that task. */
    public <T> PromisedTask<R, ?, T> then(PromisedTask<R, ?, T> task) {
        boolean done;
        synchronized (this) {
            next = task;
            done = finished;
        }
        if (done) {
            if (cancelled) {
                task.cancel();
            } else if (error != null) {
                task.fail(error);
            } else {
                startChained(task, result);
            }
        }
        return task;
    }

    /** Adds a callback; one added after the end is called at once (on the main thread). */
    public PromisedTask<P, G, R> done(Callback<? super R> callback) {
        boolean deliverNow;
        synchronized (this) {
            callbacks.add(callback);
            deliverNow = finished;
        }
        if (deliverNow) {
            mainHandler.post(() -> deliver(callback));
        }
        return this;
    }

    public PromisedTask<P, G, R> then(Callback<? super R> callback) {
        return done(callback);
    }

    public PromisedTask<P, G, R> addCallback(Callback<? super R> callback) {
        return done(callback);
    }

    /** Waits for the task's result (not on the main thread: results are delivered there). */
    public R get() throws Exception {
        try {
            return outcome.get();
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** The task's result as a future. */
    public com.google.common.util.concurrent.ListenableFuture<R> toFuture() {
        return com.google.common.util.concurrent.Futures.nonCancellationPropagating(outcome);
    }

    /** The task's result as a Single; a failure arrives as a {@link TaskException}. */
    public Single<R> toSingle() {
        return com.pf.common.rx.RxFutures.toSingle(outcome, com.google.common.util.concurrent.MoreExecutors.directExecutor());
    }

    /** A task's failure as an exception. */
    public static class TaskException extends Exception {
        public final TaskError error;

        public TaskException(TaskError error) {
            super(error.toString(), error.exception);
            this.error = error;
        }
    }

    /** What a task failed with: an error code, a cause and a message. */
    public static class TaskError {
        public int errorCode = -1;
        public Throwable exception;
        public String message;

        public TaskError() {
        }

        public TaskError(int errorCode) {
            this.errorCode = errorCode;
        }

        public TaskError(Throwable exception) {
            this.exception = exception;
            this.message = exception == null ? null : exception.getMessage();
        }

        public TaskError withMessage(String message) {
            this.message = message;
            return this;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return "TaskError{code=" + errorCode + ", message=" + message + "}";
        }

        public TaskError withErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }
    }

    /** Receives a task's end; every step is optional. */
    public static class Callback<T> {
        protected void onDone(T result) {
        }

        protected void onError(TaskError error) {
        }

        protected void onError(int errorCode) {
        }

        protected void onCancel() {
        }
    }

    public static class SimpleCallback<T> extends Callback<T> {
    }

    public static class TaskCallback<T> extends Callback<T> {
    }
}
