package com.pf.common.concurrent;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.utility.Log;

/** Stands in for the maker's future-callback adapter: every step optional; failures are logged. */
public class FutureCallbackAdapter<V> implements FutureCallback<V> {
    @Override
    public void onSuccess(V result) {
    }

    @Override
    public void onFailure(Throwable t) {
        Log.e("FutureCallbackAdapter", "future failed", t);
    }
}
