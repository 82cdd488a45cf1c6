package com.pf.common.rx;

/** Stands in for the maker's Rx subscribers: one that drops values and logs errors. */
public final class RxSubscribers {
    private RxSubscribers() {
    }

    public static <T> RxObservers.Callback<T> ignoreResult() { return RxObservers.logging(); }
}
