package com.pf.common.utility;

import android.os.Handler;
import android.os.Looper;

import com.pf.common.concurrent.ThreadFactories;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the maker's list loader: a list that starts loading its items in the background
 * when made; on the main thread it then holds them and calls {@link #onLoaded}, and finally
 * {@link #onFinished} (also after a failure).
 */
public class AsyncListTask<T> extends ArrayList<T> {
    private static final ExecutorService executor = Executors.newCachedThreadPool(ThreadFactories.named("AsyncListTask"));
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AsyncListTask(final Callable<List<T>> loader) {
        executor.execute(() -> {
            try {
                final List<T> items = loader.call();
                mainHandler.post(() -> {
                    try {
                        if (items != null) {
                            addAll(items);
                        }
                        onLoaded();
                    } finally {
                        onFinished();
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    try {
                        onError(e);
                    } finally {
                        onFinished();
                    }
                });
            }
        });
    }

    /** Called when the items are in the list. */
    protected void onLoaded() {
    }

    protected void onError(Throwable t) {
        Log.e("AsyncListTask", "load failed", t);
    }

    /** Called last, after onLoaded or onError. */
    protected void onFinished() {
    }
}
