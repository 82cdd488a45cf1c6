package com.pf.common.rx.hangup;

import com.pf.common.utility.ActivityChecker.HangUpFilter;

import io.reactivex.Single;
import io.reactivex.SingleTransformer;

/**
 * Stands in for the maker's hang-up transformer for Singles: when the filter fails at delivery
 * time (the host is gone), neither the value nor the error is delivered.
 */
public final class RxHangUpSingle {
    private RxHangUpSingle() {
    }

    public static <T> SingleTransformer<T, T> create(final HangUpFilter filter) {
        return upstream -> upstream
                .flatMap(v -> filter.pass() ? Single.just(v) : Single.<T>never())
                .onErrorResumeNext(e -> filter.pass() ? Single.<T>error(e) : Single.<T>never());
    }

    public static <T> SingleTransformer<T, T> of(HangUpFilter filter) { return create(filter); }
    public static <T> SingleTransformer<T, T> bindTo(HangUpFilter filter) { return create(filter); }
}
