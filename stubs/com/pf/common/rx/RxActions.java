package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

/**
 * Stands in for the maker's Rx action helpers: observers that run an action on completion (or
 * nothing), dropping values and logging errors.
 */
public final class RxActions {
    private RxActions() {
    }

    public static <T> RxObservers.Callback<T> ignoreResult() { return RxObservers.logging(); }
    public static <T> RxObservers.Callback<T> ignore() { return RxObservers.logging(); }
    public static <T> RxObservers.Callback<T> emptyAction() { return RxObservers.logging(); }
    public static <T> RxObservers.Callback<T> emptyObserver() { return RxObservers.logging(); }
    public static <T> RxObservers.Callback<T> observer() { return RxObservers.logging(); }
    public static <T> RxObservers.Callback<T> noOp() { return RxObservers.logging(); }
    public static <T> RxObservers.Callback<T> observer(Action a) { return RxObservers.completion(a); }
    public static <T> RxObservers.Callback<T> onComplete(Action a) { return RxObservers.completion(a); }
    public static <T> RxObservers.Callback<T> toAction(Action a) { return RxObservers.completion(a); }
    public static <T> RxObservers.Callback<T> wrap(Action a) { return RxObservers.completion(a); }
    public static <T> RxObservers.Callback<T> doOnComplete(Action a) { return RxObservers.completion(a); }
    public static <T> RxObservers.Callback<T> completeObserver(Action a) { return RxObservers.completion(a); }
    public static <T> RxObservers.Callback<T> completableObserver(Action a) { return RxObservers.completion(a); }
    public static <T> RxObservers.Callback<T> fromAction(Action a) { return RxObservers.completion(a); }
    public static <T> RxObservers.Callback<T> action(Action a) { return RxObservers.completion(a); }

    /** An observer whose errors go to the consumer. */
    public static <T> RxObservers.Callback<T> consumerOf(Consumer<? super Throwable> onError) {
        return new RxObservers.Callback<>(null, null, onError);
    }
}
