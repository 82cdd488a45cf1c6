package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

/** Stands in for the maker's Rx consumers: one that runs an action for each value. */
public final class RxConsumers {
    private RxConsumers() {
    }

    public static <T> Consumer<T> fromAction(Action action) {
        return t -> action.run();
    }
}
