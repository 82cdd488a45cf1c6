package com.pf.common.rx;

import java.util.List;

import io.reactivex.Flowable;
import io.reactivex.Single;

/** Stands in for the maker's Rx helpers: a Single of all the given Singles' values, in order. */
public final class RxUtils {
    private RxUtils() {
    }

    /** Runs the Singles at once and emits their values in list order; fails with the first error. */
    public static <T> Single<List<T>> whenAll(List<? extends Single<? extends T>> singles) {
        return Flowable.fromIterable(singles).<T>concatMapEager(s -> s.toFlowable()).toList();
    }
}
