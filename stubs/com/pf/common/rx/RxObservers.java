package com.pf.common.rx;

import com.pf.common.utility.Log;

import org.reactivestreams.Subscription;

import io.reactivex.CompletableObserver;
import io.reactivex.FlowableSubscriber;
import io.reactivex.MaybeObserver;
import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

/**
 * Stands in for the maker's Rx observer helpers: {@link Callback} subscribes to any Rx source,
 * passes each value to a consumer, runs an action on completion and logs errors.
 */
public final class RxObservers {
    private RxObservers() {
    }

    /** An observer for Observable, Flowable, Single, Maybe and Completable alike. */
    public static class Callback<T> implements Observer<T>, SingleObserver<T>, MaybeObserver<T>, CompletableObserver, FlowableSubscriber<T> {
        private final Consumer<? super T> onValue;
        private final Action onDone;
        private final Consumer<? super Throwable> onError;

        public Callback(Consumer<? super T> onValue, Action onDone, Consumer<? super Throwable> onError) {
            this.onValue = onValue;
            this.onDone = onDone;
            this.onError = onError;
        }

        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onSubscribe(Subscription s) {
            s.request(Long.MAX_VALUE);
        }

        @Override
        public void onNext(T t) {
            if (onValue != null) {
                try {
                    onValue.accept(t);
                } catch (Exception e) {
                    onError(e);
                }
            }
        }

        @Override
        public void onSuccess(T t) {
            onNext(t);
            onComplete();
        }

        @Override
        public void onComplete() {
            if (onDone != null) {
                try {
                    onDone.run();
                } catch (Exception e) {
                    onError(e);
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            try {
                if (onError != null) {
                    onError.accept(e);
                } else {
                    Log.e("RxObservers", "Rx error", e);
                }
            } catch (Exception ex) {
                Log.e("RxObservers", "error consumer failed", ex);
            }
        }
    }

    static <T> Callback<T> values(Consumer<? super T> onValue) {
        return new Callback<>(onValue, null, null);
    }

    static <T> Callback<T> completion(Action onDone) {
        return new Callback<>(null, onDone, null);
    }

    public static <T> Callback<T> logging() { return new Callback<>(null, null, null); }
    public static <T> Callback<T> of(Consumer<? super T> onValue) { return values(onValue); }
    public static <T> Callback<T> fromAction(Action onDone) { return completion(onDone); }
}
