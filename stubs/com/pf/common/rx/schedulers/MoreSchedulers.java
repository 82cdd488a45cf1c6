package com.pf.common.rx.schedulers;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

/** Stands in for the maker's extra Rx schedulers: the main-thread scheduler. */
public final class MoreSchedulers {
    private MoreSchedulers() {
    }

    public static Scheduler mainThread() {
        return AndroidSchedulers.mainThread();
    }
}
