package com.pf.common.rx;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/** Stands in for the maker's Rx helpers: value observers that log errors, and the IO scheduler. */
public final class RxSchedulers2 {
    private RxSchedulers2() {
    }

    public static <T> RxObservers.Callback<T> emptyObserver() { return RxObservers.logging(); }
    public static <T> RxObservers.Callback<T> emptySubscriber() { return RxObservers.logging(); }
    public static <T> RxObservers.Callback<T> subscriber() { return RxObservers.logging(); }
    public static <T> RxObservers.Callback<T> defaultObserver() { return RxObservers.logging(); }
    public static <T> RxObservers.Callback<T> noOpObserver() { return RxObservers.logging(); }
    public static <T> RxObservers.Callback<T> get() { return RxObservers.logging(); }
    public static <T> RxObservers.Callback<T> subscriber(Consumer<? super T> c) { return RxObservers.values(c); }
    public static <T> RxObservers.Callback<T> singleObserver(Consumer<? super T> c) { return RxObservers.values(c); }
    public static <T> RxObservers.Callback<T> observer(Consumer<? super T> c) { return RxObservers.values(c); }
    public static <T> RxObservers.Callback<T> asObserver(Consumer<? super T> c) { return RxObservers.values(c); }
    public static <T> RxObservers.Callback<T> wrapConsumer(Consumer<? super T> c) { return RxObservers.values(c); }
    public static <T> RxObservers.Callback<T> wrap(Consumer<? super T> c) { return RxObservers.values(c); }

    public static Scheduler io() { return Schedulers.io(); }
    public static Scheduler background() { return Schedulers.io(); }
}
