package com.pf.common.rx;

import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

/** Stands in for the maker's Rx error consumers: each logs the error it receives. */
public final class RxErrorHandler {
    private RxErrorHandler() {
    }

    public static final Consumer<Throwable> DEFAULT = t -> Log.e("RxErrorHandler", "Rx error", t);
}
