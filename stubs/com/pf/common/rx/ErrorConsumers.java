package com.pf.common.rx;

import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

/** Stands in for the maker's Rx error consumers: each logs the error it receives. */
public final class ErrorConsumers {
    private ErrorConsumers() {
    }

    public static final Consumer<Throwable> logErrors = t -> Log.e("ErrorConsumers", "Rx error", t);
}
