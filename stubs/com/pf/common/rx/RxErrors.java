package com.pf.common.rx;

import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

/** Stands in for the maker's Rx error consumers: each logs the error it receives. */
public final class RxErrors {
    private RxErrors() {
    }

    public static final Consumer<Throwable> LOG = t -> Log.e("RxErrors", "Rx error", t);
    public static final Consumer<Throwable> ERROR_HANDLER = t -> Log.e("RxErrors", "Rx error", t);
    public static final Consumer<Throwable> DEFAULT_HANDLER = t -> Log.e("RxErrors", "Rx error", t);
    public static final Consumer<Throwable> errorHandler = t -> Log.e("RxErrors", "Rx error", t);
    public static final Consumer<Throwable> ERROR_CONSUMER = t -> Log.e("RxErrors", "Rx error", t);
}
