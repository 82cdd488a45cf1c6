package com.pf.common.rx;

import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

/** Stands in for the maker's Rx error consumers: each logs the error it receives. */
public final class RxErrorHandlers {
    private RxErrorHandlers() {
    }

    public static final Consumer<Throwable> DEFAULT = t -> Log.e("RxErrorHandlers", "Rx error", t);
    public static final Consumer<Throwable> errorHandler = t -> Log.e("RxErrorHandlers", "Rx error", t);
    public static final Consumer<Throwable> IGNORE = t -> Log.d("RxErrorHandlers", "Rx error ignored", t);
}
