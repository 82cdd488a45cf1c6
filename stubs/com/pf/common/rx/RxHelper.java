package com.pf.common.rx;

import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

/** Stands in for the maker's Rx error consumers: each logs the error it receives. */
public final class RxHelper {
    private RxHelper() {
    }

    public static final Consumer<Throwable> ERROR_CONSUMER = t -> Log.e("RxHelper", "Rx error", t);
}
