package com.pf.common.guava;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.utility.Log;

/**
 * Stands in for the maker's future callback base: a failure is logged and then
 * {@link #onFinish} runs.
 */
public abstract class AbstractFutureCallback<V> implements FutureCallback<V> {
    @Override
    public void onFailure(Throwable t) {
        Log.e("AbstractFutureCallback", "future failed", t);
        onFinish();
    }

    /** Called when the callback's work ends. */
    public void onFinish() {
    }
}
