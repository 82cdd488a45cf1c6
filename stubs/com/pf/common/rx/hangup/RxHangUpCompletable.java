package com.pf.common.rx.hangup;

import com.pf.common.utility.ActivityChecker.HangUpFilter;

import io.reactivex.Completable;
import io.reactivex.CompletableTransformer;

/**
 * Stands in for the maker's hang-up transformer for Completables: when the filter fails at
 * delivery time (the host is gone), neither completion nor error is delivered.
 */
public final class RxHangUpCompletable {
    private RxHangUpCompletable() {
    }

    public static CompletableTransformer create(final HangUpFilter filter) {
        return upstream -> upstream
                .andThen(Completable.defer(() -> filter.pass() ? Completable.complete() : Completable.never()))
                .onErrorResumeNext(e -> filter.pass() ? Completable.error(e) : Completable.never());
    }

    public static CompletableTransformer of(HangUpFilter filter) { return create(filter); }
    public static CompletableTransformer bind(HangUpFilter filter) { return create(filter); }
    public static CompletableTransformer with(HangUpFilter filter) { return create(filter); }
}
