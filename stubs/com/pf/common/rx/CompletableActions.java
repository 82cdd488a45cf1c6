package com.pf.common.rx;

import io.reactivex.functions.Action;

/** Stands in for the maker's Completable actions: an observer that runs the action on completion. */
public final class CompletableActions {
    private CompletableActions() {
    }

    public static <T> RxObservers.Callback<T> of(Action onDone) { return RxObservers.completion(onDone); }
}
