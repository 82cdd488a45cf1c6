package com.pf.common.rx;

import io.reactivex.functions.Action;

/** Stands in for the maker's Completable observers: run an action on completion, log errors. */
public final class CompletableObservers {
    private CompletableObservers() {
    }

    public static <T> RxObservers.Callback<T> empty() { return RxObservers.logging(); }
    public static <T> RxObservers.Callback<T> create(Action onDone) { return RxObservers.completion(onDone); }
    public static <T> RxObservers.Callback<T> toAction(Action onDone) { return RxObservers.completion(onDone); }
}
