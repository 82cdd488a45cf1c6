package com.pf.common.rx;

import com.pf.common.utility.Log;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;

/**
 * Stands in for the maker's global Rx error handler (for RxJavaPlugins.setErrorHandler): logs
 * errors that no subscriber could take; programming errors are rethrown on their thread.
 */
public class ErrorHandler implements Consumer<Throwable> {
    @Override
    public void accept(Throwable t) {
        Throwable cause = t instanceof UndeliverableException && t.getCause() != null ? t.getCause() : t;
        if (cause instanceof NullPointerException || cause instanceof IllegalArgumentException || cause instanceof IllegalStateException) {
            Thread thread = Thread.currentThread();
            thread.getUncaughtExceptionHandler().uncaughtException(thread, cause);
            return;
        }
        Log.w("ErrorHandler", "Undeliverable Rx error", cause);
    }
}
